/*
 * Acts as a Media3 resolver that swaps managed playlist URLs for stream URLs returned by an
 * authorization API, and caches one grant per managed URL. resolveDataSpec reuses a cached target
 * or calls query with the resolve endpoint, and check calls query with the access endpoint to
 * refresh only the window. query posts the URL with the account token, validates the JSON answer
 * and stores the grant under a lock. close may run on another thread: it sets a flag that each
 * stage of query rechecks and disconnects requests in flight.
 */
package com.sytelor.cinema.tv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ManagedPlaylistPlayback implements ResolvingDataSource.Resolver {
    private static final String ORIGIN = "https://media-origin.example";
    /**
     * Age of a resolved target after which resolveDataSpec asks for a new one even while the
     * access window is still open.
     */
    private static final long RENEW_AFTER_MS = 15_000;
    private static final int MAX_GRANTS = 64;
    /**
     * Upper bound on the response body, and one byte more fails the request with status 503.
     */
    private static final int MAX_BODY_BYTES = 20_000;

    /**
     * query reports every failure as this type, using 403 once playback is closed and 503 for
     * local, network or malformed-response failures.
     */
    static final class AccessException extends IOException {
        final int status;

        AccessException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * target is null when the grant came only from check(), and resolvedAt is the clock time of
     * the last resolve request, or 0 if none.
     */
    private static final class Grant {
        final String target;
        final long resolvedAt;
        final ManagedAccessWindow window;

        Grant(String target, long resolvedAt, ManagedAccessWindow window) {
            this.target = target;
            this.resolvedAt = resolvedAt;
            this.window = window;
        }
    }

    private final String accountToken;
    private final String accountId;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    /**
     * Requests in flight, kept so close() can disconnect them from another thread.
     */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();

    ManagedPlaylistPlayback(String accountToken, String accountId) {
        this.accountToken = accountToken;
        this.accountId = accountId;
    }

    static boolean managed(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                    && "media-origin.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.getPath().startsWith("/playlist/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True for any cached grant, including one from check() that has no target yet.
     */
    boolean hasGrant(String value) {
        return grants.containsKey(value);
    }

    boolean authorized(String value) {
        Grant grant = grants.get(value);
        return !closed.get() && grant != null && grant.window.authorized(SystemClock.elapsedRealtime());
    }

    /**
     * Ignores closed, and a missing grant always counts as needing renewal.
     */
    boolean needsRenewal(String value) {
        Grant grant = grants.get(value);
        return grant == null || grant.window.needsRenewal(SystemClock.elapsedRealtime());
    }

    void invalidate(String value) {
        grants.remove(value);
    }

    @Override
    public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
        String managedUrl = dataSpec.uri.toString();
        if (!managed(managedUrl)) return dataSpec;
        if (closed.get()) throw new AccessException(403, "Diese Wiedergabe wurde beendet.");
        Grant existing = grants.get(managedUrl);
        long now = SystemClock.elapsedRealtime();
        // Re-resolves when there is no grant, no target, a lapsed window, or 15000 ms since the
        // last resolve. E.g. resolved at 0 with a 30000 ms window: at 16000 the window is open but
        // 16000 >= 15000, so a new resolve runs.
        Grant grant = existing == null || existing.target == null
                || !existing.window.authorized(now)
                || now - existing.resolvedAt >= RENEW_AFTER_MS
                ? query(managedUrl, true)
                : existing;
        return dataSpec.withUri(Uri.parse(grant.target));
    }

    /**
     * Refreshes the window without fetching a new target, and the previous target and resolvedAt
     * are carried over.
     */
    void check(String managedUrl) throws IOException {
        query(managedUrl, false);
    }

    private Grant query(String managedUrl, boolean resolve) throws IOException {
        HttpURLConnection connection = null;
        try {
            if (closed.get()) throw new AccessException(403, "Diese Wiedergabe wurde beendet.");
            // Taken before the request, so time spent waiting for the server is deducted from the
            // granted window.
            long requestedAt = SystemClock.elapsedRealtime();
            URL endpoint = new URL(ORIGIN + "/api/native/playlist/" + (resolve ? "resolve" : "access"));
            connection = (HttpURLConnection) endpoint.openConnection();
            connections.add(connection);
            // Checked again after registration, because a close() between openConnection and add
            // would have missed this connection in its disconnect loop.
            if (closed.get()) throw new AccessException(403, "Diese Wiedergabe wurde beendet.");
            // A redirect is not status 200, so it goes through denied() instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + accountToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(new JSONObject().put("url", managedUrl).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw denied(status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // E.g. with 18000 bytes buffered, a 4096-byte chunk gives 22096 > 20000 and
                    // fails.
                    if (body.size() + read > MAX_BODY_BYTES) {
                        throw new AccessException(503, "Die Kundenprüfung liefert eine ungültige Antwort.");
                    }
                    body.write(chunk, 0, read);
                }
            }
            JSONObject result = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            // Absent keys read as false and an empty string, so a missing field denies with 403.
            if (!result.optBoolean("canPlay") || !accountId.equals(result.optString("accountId"))) {
                throw denied(403);
            }
            // A missing validForMs reads as 0, which the window constructor rejects, and that
            // exception ends in the generic 503 below.
            ManagedAccessWindow window = new ManagedAccessWindow(requestedAt, result.optLong("validForMs"));
            // E.g. a 30000 ms window whose request took 31000 ms has already expired here.
            if (!window.authorized(SystemClock.elapsedRealtime())) {
                throw new AccessException(503, "Die Kundenprüfung hat zu lange gedauert. Bitte erneut versuchen.");
            }
            Grant existing = grants.get(managedUrl);
            // getString throws when url is absent, and that also becomes the generic 503.
            String target = resolve ? result.getString("url") : existing == null ? null : existing.target;
            if (resolve) {
                URI targetUri = new URI(target);
                if (!Arrays.asList("http", "https").contains(targetUri.getScheme())
                        || targetUri.getHost() == null
                        || targetUri.getUserInfo() != null) {
                    throw new AccessException(503, "Die Quelle liefert eine ungültige Streamadresse.");
                }
            }
            // Rechecked before storing, since close() may have run while the request was in
            // flight.
            if (closed.get()) throw new AccessException(403, "Diese Wiedergabe wurde beendet.");
            // Access checks keep the old resolvedAt so they do not postpone the next resolve.
            Grant updated = new Grant(target, resolve ? requestedAt : existing == null ? 0 : existing.resolvedAt, window);
            // Serializes the read-compare-put among concurrent query calls so an older response
            // cannot replace a newer one.
            synchronized (grants) {
                Grant latest = grants.get(managedUrl);
                // A grant from a later request wins over this one.
                if (latest != null && latest.window.requestedAt > requestedAt) return latest;
                // When full, evict the grant with the oldest request time.
                if (latest == null && grants.size() >= MAX_GRANTS) {
                    // Eviction runs only for a new key, since replacing an existing key leaves the
                    // count unchanged.
                    String oldest = null;
                    long oldestAt = Long.MAX_VALUE;
                    for (Map.Entry<String, Grant> entry : grants.entrySet()) {
                        if (entry.getValue().window.requestedAt < oldestAt) {
                            oldest = entry.getKey();
                            oldestAt = entry.getValue().window.requestedAt;
                        }
                    }
                    if (oldest != null) grants.remove(oldest);
                }
                grants.put(managedUrl, updated);
            }
            return updated;
        } catch (AccessException accessException) {
            // Keeps the status and message chosen above.
            throw accessException;
        } catch (Exception exception) {
            // Any other failure, such as I/O, JSON, URI or window errors, including a disconnect
            // by close() mid-request, becomes a generic 503.
            throw new AccessException(503, "Der Kundenzugang konnte gerade nicht geprüft werden. Prüfe die Internetverbindung und versuche es erneut.");
        } finally {
            // Runs on every exit so the set holds only requests still in flight.
            if (connection != null) {
                connections.remove(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Maps 401 to signing in again, 402 to expired free runtime, 403 and 404 to blocked or changed
     * access, 429 to a busy check and anything else to a generic retry, keeping the status on the
     * exception.
     */
    private static AccessException denied(int status) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new AccessException(status, "Bitte im Player erneut anmelden.");
        }
        if (status == 402) {
            return new AccessException(status, "Deine kostenlose Player-Laufzeit ist abgelaufen. Prüfe Premium unter Mein Konto.");
        }
        if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_NOT_FOUND) {
            return new AccessException(status, "Dieser Kundenzugang ist gesperrt, abgelaufen oder wurde geändert. Bitte beim Betreiber prüfen.");
        }
        if (status == 429) {
            return new AccessException(status, "Die Kundenprüfung ist gerade ausgelastet. Bitte kurz warten und erneut versuchen.");
        }
        return new AccessException(status, "Der Kundenzugang konnte gerade nicht geprüft werden. Bitte erneut versuchen.");
    }

    /**
     * The flag is set first so queries checking it afterwards abort; afterwards resolveDataSpec
     * throws 403 and authorized returns false.
     */
    void close() {
        closed.set(true);
        for (HttpURLConnection connection : connections) connection.disconnect();
        connections.clear();
        grants.clear();
    }
}
