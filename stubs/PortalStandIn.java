/*
 * STAND-IN, not the real servers: answers on this machine for the three HTTPS hosts the app talks
 * to and that can't be had here, the customer portal (streaming-portal.example), the media origin
 * (media-origin.example) and the demo stream's host (test-streams.mux.dev). Every access check is a
 * licence and trial check and is refused, always (402): no start, setting or request makes it grant.
 * GET /api/tv/update describes the APK given at start, which is served at the address it names;
 * any other GET serves a file of the folder given at start (stubs/ holds the demo stream).
 *
 *   java stubs/PortalStandIn.java KEYSTORE.p12 PASSWORD FOLDER [APK VERSIONCODE VERSIONNAME] [PORT]
 *
 * Port 443 (the default) needs root. The hosts file that points the names at 127.0.0.1 and the
 * certificate for them are made by the build (src/build/resources.sh, in target/stubs).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn {
  public static void main(String[] arguments) throws Exception {
    if (arguments.length < 3) { System.err.println("usage: java stubs/PortalStandIn.java KEYSTORE.p12 PASSWORD FOLDER [APK VERSIONCODE VERSIONNAME] [PORT]"); System.exit(2); }
    char[] password = arguments[1].toCharArray(); Path folder = Path.of(arguments[2]).toAbsolutePath().normalize();
    Path apk = arguments.length >= 6 ? Path.of(arguments[3]) : null; int port = Integer.parseInt(arguments.length == 4 ? arguments[3] : arguments.length >= 7 ? arguments[6] : "443");
    KeyStore keys = KeyStore.getInstance("PKCS12"); try (FileInputStream input = new FileInputStream(arguments[0])) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50); server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try (exchange) {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
          exchange.getRequestBody().readAllBytes();
          // Access checks of the portal and the origin: refused, like an expired trial without licence.
          if (Arrays.asList("/api/access", "/api/native/playlist/resolve", "/api/native/playlist/access").contains(path)) send(exchange, 402, "application/json", "{\"error\":\"Kein gültiger Zugang.\"}".getBytes(StandardCharsets.UTF_8));
          else send(exchange, 404, "application/json", "{\"error\":\"Nicht gefunden.\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/tv/update") && apk != null) {
          String update = "{\"versionCode\":" + Long.parseLong(arguments[4]) + ",\"versionName\":\"" + arguments[5].replace("\"", "") + "\",\"url\":\"https://streaming-portal.example/downloads/" + apk.getFileName() + "\"}";
          send(exchange, 200, "application/json", update.getBytes(StandardCharsets.UTF_8));
        } else if (apk != null && path.equals("/downloads/" + apk.getFileName())) send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        else {
          Path file = folder.resolve(path.substring(1)).normalize();
          if (!file.startsWith(folder) || !Files.isRegularFile(file)) send(exchange, 404, "text/plain", "Nicht gefunden.".getBytes(StandardCharsets.UTF_8));
          else send(exchange, 200, path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".ts") ? "video/mp2t" : "application/octet-stream", Files.readAllBytes(file));
        }
      }
    });
    server.start(); System.out.println("stand-in listening on https://127.0.0.1:" + port);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
