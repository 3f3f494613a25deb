package com.sytelor.cinema.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Self-update of the TV build, which is installed outside any store. The portal names the newest
 * APK; the offer waits while video plays, so an update never interrupts playback.
 */
final class TvUpdateManager {
  /**
   * The update offer is shown only while foreground() is true and playbackOpen() is false.
   */
  interface Host { boolean foreground(); boolean playbackOpen(); }

  private static final String ENDPOINT = "https://streaming-portal.example/api/tv/update";
  private static final int INSTALL_PERMISSION_REQUEST = 31;
  /**
   * 6 h × 60 min × 60 s × 1000 ms gives 21,600,000 ms between automatic checks.
   */
  private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
  /**
   * This caps only the JSON reply; an APK written to a file has no size limit here.
   */
  private static final int MAX_REPLY_BYTES = 20000;
  private final Activity activity;
  private final WebView web;
  private final Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * This set is concurrent because fetch adds and removes connections on worker threads while
   * destroy disconnects them on the main thread.
   */
  private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
  private final Runnable scheduledCheck = () -> check(false);
  /**
   * These flags are written only on the main thread, inside handler posts or the public methods.
   */
  private boolean checking, downloading, destroyed;
  /**
   * A value of -1 means no check has run yet, so the first resume checks at once.
   */
  private long lastCheckAt = -1;
  // offer is the update waiting to be shown; installing is the one the user accepted.
  private JSONObject offer, installing;
  private AlertDialog dialog;

  TvUpdateManager(Activity activity, WebView web, Host host) { this.activity = activity; this.web = web; this.host = host; }

  String version() {
    // A missing versionName or a failed lookup both give "".
    try { String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; return name == null ? "" : name; }
    catch (Exception ignored) { return ""; }
  }
  private long versionCode() throws Exception {
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    // getLongVersionCode exists from API 28; older releases only have the int versionCode.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  void check(boolean manual) {
    // One check at a time; a manual check while one runs gets that check's answer.
    if (checking || destroyed) return; checking = true; lastCheckAt = SystemClock.elapsedRealtime(); handler.removeCallbacks(scheduledCheck);
    new Thread(() -> {
      JSONObject found = null;
      // A network error, a non-200 status, an oversized reply or bad JSON all leave found null and
      // end as "failed".
      try { found = new JSONObject(new String(fetch(new URL(ENDPOINT), null), StandardCharsets.UTF_8)); } catch (Exception ignored) {}
      JSONObject answer = found;
      handler.post(() -> {
        checking = false; if (destroyed) return;
        if (answer == null) { dispatch("failed", version(), manual); return; }
        try {
          // Only a higher versionCode with an https address is offered; anything else counts as current.
          boolean newer = answer.optLong("versionCode") > versionCode() && validDownload(answer.optString("url"));
          // Each check replaces the offer, so a "current" answer withdraws an offer that has not
          // been shown yet.
          offer = newer ? answer : null; dispatch(newer ? "available" : "current", answer.optString("versionName"), manual); showOffer();
        } catch (Exception ignored) { dispatch("failed", version(), manual); }
      });
    }, "SytelorUpdateCheck").start();
  }
  private boolean validDownload(String value) {
    // A malformed address also counts as invalid and is never offered.
    try { URL url = new URL(value); return url.getProtocol().equals("https") && !url.getHost().isEmpty() && url.getUserInfo() == null; }
    catch (Exception ignored) { return false; }
  }
  /**
   * Reads a reply into memory, or into target when one is given. The JSON reply is capped at
   * MAX_REPLY_BYTES like the app's other replies; redirects are not followed.
   */
  private byte[] fetch(URL url, File target) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connections.add(connection);
    try {
      // The connection is registered before this check, so destroy either disconnects it or this
      // throws. A 3xx reply fails, because only 200 passes below.
      if (destroyed) throw new IOException(); connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000); connection.setReadTimeout(45000); connection.setRequestProperty("Accept", target == null ? "application/json" : "application/vnd.android.package-archive");
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try (InputStream reading = connection.getInputStream(); OutputStream writing = target == null ? received : new FileOutputStream(target)) {
        byte[] chunk = new byte[8192]; long total = 0; int bytes;
        // The byte count is checked before writing, so a 20,001-byte reply throws without being
        // stored.
        while ((bytes = reading.read(chunk)) != -1) { total += bytes; if (target == null && total > MAX_REPLY_BYTES) throw new IOException(); writing.write(chunk, 0, bytes); }
      }
      // When a target is given, the bytes went to the file and this array is empty.
      return received.toByteArray();
    } finally { connections.remove(connection); connection.disconnect(); }
  }
  private void dispatch(String status, String versionName, boolean manual) {
    try {
      JSONObject detail = new JSONObject().put("status", status).put("versionName", versionName).put("manual", manual);
      // JSONObject.toString yields a literal that the page reads as the event's detail object.
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-update',{detail:" + detail + "}))", null);
    } catch (Exception ignored) {}
  }
  private void showOffer() {
    // The offer waits while the app is hidden or video is open; idleAgain and resume show it later.
    if (offer == null || destroyed || dialog != null || !host.foreground() || host.playbackOpen()) return;
    // The buttons act on this captured update even if a later check replaces offer. Closing the
    // dialog any other way keeps offer, so it is shown again later.
    JSONObject shown = offer;
    dialog = new AlertDialog.Builder(activity).setTitle("Update verfügbar")
      .setMessage("Sytelor " + shown.optString("versionName") + " ist bereit. Jetzt installieren?")
      .setPositiveButton("Installieren", (view, button) -> { offer = null; install(shown); })
      .setNegativeButton("Später", (view, button) -> offer = null)
      .setOnDismissListener(view -> dialog = null).show();
  }
  private void install(JSONObject update) {
    // Kept across the settings screen so that activityResult can continue with the same update.
    installing = update;
    // Since Android 8 the user allows installs per app; the settings screen answers in activityResult.
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION_REQUEST);
      return;
    }
    download();
  }
  /**
   * This returns true for our request code even when the user still refused; installing then stays
   * set.
   */
  boolean activityResult(int requestCode) {
    if (requestCode != INSTALL_PERMISSION_REQUEST) return false;
    if (installing != null && (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls())) download();
    return true;
  }
  private void download() {
    // The downloading flag allows only one download at a time, however often the user accepts.
    JSONObject update = installing; if (update == null || downloading || destroyed) return; downloading = true;
    // Fixed names mean every download reuses the same two files in the cache.
    File folder = new File(activity.getCacheDir(), "updates"), apk = new File(folder, "sytelor-update.apk");
    new Thread(() -> {
      boolean done = false;
      try {
        // The partial file is written beside the final one, so the installer never sees half an APK.
        File partial = new File(folder, "sytelor-update.part"); if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
        // If the rename fails, the update is reported as failed.
        fetch(new URL(update.getString("url")), partial); done = partial.renameTo(apk);
      } catch (Exception ignored) {}
      boolean loaded = done;
      handler.post(() -> {
        downloading = false; if (destroyed) return;
        // This is reported as manual because only a user's accept leads to a download.
        if (!loaded) { dispatch("failed", update.optString("versionName"), true); return; }
        // installing is cleared only after a complete file, so a failed download can be retried
        // with the same update.
        installing = null;
        try {
          // The authority packageName + ".updates" must match a FileProvider in the manifest whose
          // paths cover cache/updates, or getUriForFile throws.
          Intent installer = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk), "application/vnd.android.package-archive");
          // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
          // task.
          installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(installer);
        } catch (Exception ignored) { dispatch("failed", update.optString("versionName"), true); }
      });
    }, "SytelorUpdateDownload").start();
  }

  void playbackStarted() {
    // An open offer closes for the video but stays waiting for the next idle moment.
    if (dialog != null) { AlertDialog shown = dialog; dialog = null; shown.setOnDismissListener(null); shown.dismiss(); }
  }
  void idleAgain() { showOffer(); }
  /**
   * resume works out the remaining wait again from lastCheckAt.
   */
  void pause() { handler.removeCallbacks(scheduledCheck); }
  void resume() {
    // Example: a check 2 h ago posts the next check in 4 h; one 7 h ago checks now.
    long since = lastCheckAt < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - lastCheckAt;
    if (since >= CHECK_INTERVAL_MS) check(false); else handler.postDelayed(scheduledCheck, CHECK_INTERVAL_MS - since);
    showOffer();
  }
  void destroy() {
    // playbackStarted closes any dialog without clearing offer; disconnecting the connections
    // unblocks worker threads stuck reading.
    destroyed = true; handler.removeCallbacks(scheduledCheck); playbackStarted();
    for (HttpURLConnection connection : connections) connection.disconnect(); connections.clear();
  }
}
