package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs the library page drives: its files, playlists by link and by file, confirm, the intro sound and back. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = PageShadow.class)
public class PageTest {
  /**
   * This builds a bare GET request and passes it to the app's WebViewClient the way the WebView
   * would.
   */
  private static WebResourceResponse request(MainActivity activity, String url) {
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    return shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), request);
  }
  /**
   * The whole body is read and the stream is closed.
   */
  private static String body(WebResourceResponse response) throws Exception {
    try (InputStream input = response.getData()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); input.transferTo(out); return out.toString(StandardCharsets.UTF_8); }
  }

  @Test public void servesOnlyBundledSingleNamesWithoutCache() throws Exception {
    MainActivity activity = launch().get();
    // The query string does not change which bundled file is served.
    WebResourceResponse page = request(activity, "https://appassets.androidplatform.net/index.html?tv=1");
    assertEquals(200, page.getStatusCode()); assertEquals("text/html", page.getMimeType()); assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(body(page).contains("window.TVNavigation"));
    // Path traversal, a subfolder and an unknown name each get a 404 with a JSON error body.
    for (String refused : new String[]{"/../index.html", "/a/index.html", "/missing.js"}) {
      WebResourceResponse missing = request(activity, "https://appassets.androidplatform.net" + refused);
      assertEquals(refused, 404, missing.getStatusCode()); assertEquals("application/json", missing.getMimeType()); assertTrue(body(missing).contains("\"error\""));
    }
    // Other hosts return null, so the WebView loads them itself.
    assertNull(request(activity, "https://example.org/index.html"));
  }

  @Test public void catalogProxiesFollowsRedirectsAndReportsErrors() throws Exception {
    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath(); byte[] list = "#EXTM3U\n#EXTINF:-1,Eins\nhttp://127.0.0.1/eins\n".getBytes(StandardCharsets.UTF_8);
      // The relative Location resolves against /moved to /list.m3u, so a 200 below proves that the
      // redirect was followed.
      if (path.equals("/moved")) { exchange.getResponseHeaders().set("Location", "list.m3u"); exchange.sendResponseHeaders(302, -1); }
      else if (path.equals("/list.m3u")) { exchange.sendResponseHeaders(200, list.length); exchange.getResponseBody().write(list); }
      else exchange.sendResponseHeaders(404, -1);
      // Closing the exchange finishes the response.
      exchange.close();
    });
    server.start();
    try {
      // The upstream address travels URL-encoded in the url parameter; each test appends an
      // encoded path.
      MainActivity activity = launch().get(); String base = "https://appassets.androidplatform.net/native/catalog?url=" + Uri.encode("http://127.0.0.1:" + server.getAddress().getPort());
      WebResourceResponse list = request(activity, base + Uri.encode("/moved"));
      assertEquals(200, list.getStatusCode()); assertTrue(body(list).contains("#EXTINF:-1,Eins"));
      WebResourceResponse missing = request(activity, base + Uri.encode("/gone"));
      // An upstream 404 becomes a 502 that still names the upstream status.
      assertEquals(502, missing.getStatusCode()); assertTrue(body(missing).contains("HTTP 404"));
      // A scheme other than http or https is refused with 400.
      assertEquals(400, request(activity, "https://appassets.androidplatform.net/native/catalog?url=" + Uri.encode("ftp://127.0.0.1/list")).getStatusCode());
      // An address that carries user info is refused as well.
      assertEquals(400, request(activity, "https://appassets.androidplatform.net/native/catalog?url=" + Uri.encode("http://user@127.0.0.1/list")).getStatusCode());
    } finally { server.stop(0); }
  }

  @Test public void fileChooserAnswersThePageOnce() {
    MainActivity activity = launch().get(); WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient(); List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(chrome.onShowFileChooser(web(activity), callback, null));
    org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction()); assertEquals(21, picker.requestCode);
    Uri chosen = Uri.parse("content://documents/list.m3u");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    // A second result for the same picker must not reach the callback again.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    assertEquals(1, answers.size()); assertEquals(chosen, answers.get(0)[0]);
    chrome.onShowFileChooser(web(activity), callback, null);
    // A cancelled picker answers the page with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size()); assertNull(answers.get(1));
    // Without a document picker the page gets null at once and the user a hint.
    shadowOf(activity.getApplication()).checkActivities(true);
    chrome.onShowFileChooser(web(activity), callback, null);
    assertEquals(3, answers.size()); assertNull(answers.get(2)); assertTrue(ShadowToast.getTextOfLatestToast().contains("Kein Dateibrowser"));
  }

  @Test public void confirmDialogAnswersThePage() {
    MainActivity activity = launch().get(); WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient(); List<Boolean> confirmed = new ArrayList<>();
    // Only the positive answer reaches the receiver, so the list ends as [true].
    JsResult remove = new JsResult(result -> confirmed.add(result.getResult())), keep = new JsResult(result -> confirmed.add(result.getResult()));
    for (JsResult result : new JsResult[]{remove, keep}) {
      assertTrue(chrome.onJsConfirm(web(activity), "https://appassets.androidplatform.net/", "Playlist entfernen?", result));
      int button = result == remove ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE; AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      assertEquals(result == remove ? "Entfernen" : "Abbrechen", dialog.getButton(button).getText().toString());
      // Idling runs the work that the button click posted.
      dialog.getButton(button).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    // Robolectric's JsResult records a cancel instead of answering the receiver.
    assertEquals(List.of(true), confirmed); assertTrue(shadowOf(keep).wasCancelled()); assertFalse(shadowOf(remove).wasCancelled());
  }

  @Test public void introSoundPlaysWhileVisibleAndStops() {
    // Every source reports a 600 ms duration with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
    org.robolectric.android.controller.ActivityController<MainActivity> controller = launch(); MainActivity activity = controller.get();
    // await's result is ignored here; the next line asserts the state.
    bridge(activity, "playIntroSound"); MediaPlayer sound = field(activity, "introSound"); await(500, () -> shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
    bridge(activity, "stopIntroSound"); assertNull(field(activity, "introSound")); assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    // While paused, playIntroSound creates no player.
    controller.pause(); bridge(activity, "playIntroSound"); assertNull(field(activity, "introSound"));
  }

  @Test public void backAsksToQuitWhenThePageDoesNotHandleIt() {
    MainActivity activity = launch().get();
    // "true" means the page handled back, so no quit dialog appears.
    activity.onBackPressed(); shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(dialog("Sytelor beenden?"));
    // "false" leaves back to the app, which asks before quitting.
    activity.onBackPressed(); shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    dialog("Sytelor beenden?").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); assertTrue(activity.isFinishing());
  }
}
