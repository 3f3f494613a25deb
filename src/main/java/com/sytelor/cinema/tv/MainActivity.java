/*
 * Runs the whole app in one activity: a WebView shows the bundled web interface, and ExoPlayer
 * plays media natively. The page reaches native code through the JavaScript bridge. It opens
 * playback queues, steps live channels, reads and acknowledges stored progress, and opens payment
 * pages. Native code answers by dispatching CustomEvents on window. playQueue checks account
 * access on a background thread, then openPlayer hides the WebView behind a PlayerView.
 * createPlayer then builds a player whose data source resolves every request through the
 * managed-playback object. Progress goes into activity preferences on a five-second tick, on item
 * transitions and on close, and stays there until the page acknowledges it. Decoder failures
 * rebuild the player at the remembered position, and closePlayer tears all playback state down
 * before the page is shown again.
 */
package com.sytelor.cinema.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Virtual host that serves the bundled assets; requests to any other host are neither
   * intercepted nor allowed as page navigation.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private FrameLayout root;
  private WebView web;
  private PlayerView playerView;
  private ExoPlayer player;
  private LinearLayout errorPanel;
  /**
   * demoSession turns off progress recording for the current queue; resumeVideo remembers in
   * onPause whether the player was meant to play, so onResume can restart it.
   */
  private boolean demoSession, resumeVideo;
  /**
   * mobile is decided by the package name in onCreate; storeBuild is read from manifest metadata
   * only on mobile and makes openPayment do nothing.
   */
  private boolean mobile, storeBuild;
  private boolean activityVisible;
  private TvUpdateManager updates;
  private TextView errorText;
  /**
   * Pending file-chooser callback from the WebView; it is answered with null when a new chooser
   * replaces it, when no document picker exists and in onDestroy, otherwise with the picked
   * document in onActivityResult.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Posted 2600 ms after each showLiveChannelLabel call to hide the label again; it checks for
   * null because closePlayer removes and nulls the label.
   */
  private final Runnable hideLiveChannelLabel = () -> { if (this.liveChannelLabel != null) this.liveChannelLabel.setVisibility(View.GONE); };
  /**
   * Access object for the current queue, created in openPlayer from the queue's token and account
   * id and closed in closePlayer; it also acts as the URI resolver for every player built by
   * createPlayer.
   */
  private ManagedPlaylistPlayback managedPlayback;
  /**
   * desiredPlaying is the play state restored after an automatic restart; managedCheckPending
   * stops checks from overlapping; managedResumePending asks for play() after a successful check;
   * managedBlocked stops all managed checks until a manual retry, a channel change or a new queue
   * clears it.
   */
  private boolean desiredPlaying, managedCheckPending, managedResumePending, managedBlocked;
  /**
   * Earliest elapsedRealtime at which managedTick may start another renewal check; a check sets it
   * five seconds ahead, and a value of 0 allows an immediate check.
   */
  private long managedCheckAt;
  /**
   * lastTitle heads the error panel; progressOwner is the account id that keys stored progress,
   * and an empty value turns off recording in record().
   */
  private String lastTitle = "", progressOwner = "";
  private final Handler progressHandler = new Handler(Looper.getMainLooper());
  /**
   * Last positive duration seen per media id, so that progress saved while the player reports no
   * duration (errors, transitions) still carries one.
   */
  private final Map<String, Long> durations = new HashMap<>();
  private MediaPlayer introSound;
  /**
   * failedDecoders holds codec names that the next createPlayer call leaves out; it is cleared on
   * manual retry, channel change and close.
   */
  private final PlayerRecoveryState recovery = new PlayerRecoveryState();
  private final Set<String> failedDecoders = new HashSet<>();
  /**
   * Delayed automatic restart scheduled by recoverDecoder; closePlayer and changeLiveChannel
   * cancel it so it cannot rebuild a player that was replaced.
   */
  private Runnable pendingRecovery;
  /**
   * Saves progress every five seconds and reschedules itself as long as a player exists;
   * closePlayer also removes it from the handler.
   */
  private final Runnable progressTick = new Runnable() {
    public void run() { recordCurrent(false); if (player != null) progressHandler.postDelayed(this, 5000); }
  };
  /**
   * Once a second, checks the managed access for the current item; it keeps rescheduling until the
   * player is gone or closePlayer removes it, even while playback is blocked.
   */
  private final Runnable managedTick = new Runnable() {
    public void run() {
      if (player == null) return;
      String url = currentManagedURI();
      ManagedPlaylistPlayback access = managedPlayback;
      if (url != null && access != null && !managedBlocked) {
        // An existing grant that has stopped being authorized means renewal did not finish in
        // time, so playback stops; stopping sets managedBlocked, which skips the renewal check
        // below.
        if (access.hasGrant(url) && !access.authorized(url)) stopManagedPlayback("Der Kundenzugang konnte nicht rechtzeitig bestätigt werden. Bitte erneut versuchen.", "CUSTOMER_ACCESS_TIMEOUT");
        // Renewal is throttled: it starts only when the access reports it is due, no check is
        // running and the five-second gap since the last one has passed.
        if (!managedBlocked && access.needsRenewal(url) && !managedCheckPending && SystemClock.elapsedRealtime() >= managedCheckAt) checkManagedPlayback(url, false);
      }
      progressHandler.postDelayed(this, 1000);
    }
  };
  private TextView liveChannelLabel;
  /**
   * liveChannelPending blocks a second channel step until the page answers or three seconds pass;
   * liveStepRequest numbers each step and is also bumped on close, so answers to older steps no
   * longer match.
   */
  private boolean liveChannelPending; private int liveStepRequest;
  private LinearLayout mobileControls; private TextView mobileTitle; private Button mobilePrevious, mobileNext, mobileRotate;
  /**
   * openRequest is volatile because playQueue increments it on the bridge thread while the UI
   * thread compares against it; bumping it cancels any open still in progress.
   */
  private boolean webPlaybackActive; private volatile int openRequest; private boolean nativeOpening;
  /**
   * Key code of a channel-zapping key currently held down, so its matching key-up is consumed too.
   */
  private int zappingKey;

  /**
   * Builds the view tree, WebView settings, bridge objects and clients, then loads the bundled
   * start page with a query flag for the mobile or TV shell.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // One code base serves two packages; this package-name check switches between the mobile and
    // the TV behaviour everywhere in the activity.
    mobile = getPackageName().equals("com.sytelor.cinema.mobile");
    if (mobile) {
      try {
        // Any failure here, including a missing metadata bundle, leaves storeBuild false.
        android.content.pm.ApplicationInfo application = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        storeBuild = application.metaData.getBoolean("sytelor.storeBuild", false);
      } catch (Exception ignored) {}
      // Mobile draws edge to edge, and the inset listener below turns system bars, display cutout
      // and keyboard into padding on the root.
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
      // From API 33 on, back is delivered through the dispatcher; older versions reach handleBack
      // through onBackPressed.
      if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(9, 12, 17)); setContentView(root);
    if (mobile) ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      // The keyboard inset is part of the padding, so an open keyboard shrinks the page instead of
      // covering input fields.
      Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
      view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      return insets;
    });
    web = new WebView(this); web.setBackgroundColor(Color.rgb(9, 12, 17));
    WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    // File access is off; the page gets its files only through the request interception below.
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
    // Appends a shell-specific token to the default user agent, separating mobile from TV.
    settings.setUserAgentString(settings.getUserAgentString() + (mobile ? " SytelorMobile/1.0" : " SytelorTV/1.0"));
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // The TV name is always exposed, and on mobile a second Bridge instance is also exposed under
    // the mobile name; both share this activity's state.
    web.addJavascriptInterface(new Bridge(), "SytelorTV");
    if (mobile) web.addJavascriptInterface(new Bridge(), "SytelorMobile");
    web.setWebViewClient(new WebViewClient() {
      // Every request from the page passes through resource(); a null result lets the WebView load
      // it normally.
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return resource(request); }
      // Returning true cancels any navigation to a host other than the asset host, so the page
      // never leaves the bundled app and such links are not opened anywhere.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !HOST.equals(request.getUrl().getHost()); }
      // After a bundled page finishes loading, starts the page's TV navigation if the page defines
      // it.
      @Override public void onPageFinished(WebView view, String url) { if (url.startsWith("https://appassets.androidplatform.net/")) view.evaluateJavascript("window.TVNavigation&&TVNavigation.initial()", null); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An unanswered earlier chooser is settled with null before the new callback takes its
        // place.
        if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
        try {
          Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          // Request code 21 identifies this picker in onActivityResult.
          document.addCategory(Intent.CATEGORY_OPENABLE); document.setType("*/*"); startActivityForResult(document, 21);
        } catch (ActivityNotFoundException error) {
          fileCallback.onReceiveValue(null); fileCallback = null;
          Toast.makeText(MainActivity.this, "Kein Dateibrowser vorhanden. Bitte M3U-Link oder Xtream verwenden.", Toast.LENGTH_LONG).show();
        }
        // Returning true tells the WebView that the callback will be answered here.
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // JavaScript confirm() becomes a native dialog; dismissing it also cancels, so the
        // JsResult is settled on every path out of the dialog.
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
          .setPositiveButton("Entfernen", (dialog, button) -> result.confirm()).setNegativeButton("Abbrechen", (dialog, button) -> result.cancel())
          .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }
    });
    // Only the TV shell has an update manager; its host callbacks report whether the activity is
    // in front and whether any playback (native, opening, web or intro sound) is under way.
    if (!mobile) updates = new TvUpdateManager(this, web, new TvUpdateManager.Host() {
      public boolean foreground() { return activityVisible; }
      public boolean playbackOpen() { return player != null || nativeOpening || webPlaybackActive || introSound != null; }
    });
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    // The query flag tells the page which shell loaded it; the WebView gets focus so
    // remote-control keys reach the page.
    web.loadUrl("https://" + HOST + "/index.html?" + (mobile ? "mobile=1" : "tv=1")); web.requestFocus();
  }

  /**
   * Plays the bundled start sound only while the activity is visible and no player exists.
   * Preparation is asynchronous, so both conditions are checked again when it completes.
   */
  private void startIntroSound() {
    releaseIntroSound();
    if (!activityVisible || player != null) return;
    MediaPlayer intro = new MediaPlayer(); introSound = intro;
    try (AssetFileDescriptor asset = getAssets().openFd("sytelor-start.mp3")) {
      intro.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      intro.setVolume(.55f, .55f);
      intro.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      // Starts only if this MediaPlayer is still the current one, because a later start or release
      // replaces or clears introSound before this callback may arrive.
      intro.setOnPreparedListener(prepared -> { if (introSound == prepared && activityVisible && player == null) prepared.start(); });
      intro.setOnCompletionListener(sound -> { if (introSound == sound) releaseIntroSound(); });
      intro.setOnErrorListener((sound, what, extra) -> { if (introSound == sound) releaseIntroSound(); return true; });
      intro.prepareAsync();
    } catch (Exception ignored) { releaseIntroSound(); }
  }
  /**
   * Clears the field before releasing, so listeners that compare against introSound ignore late
   * callbacks from this instance.
   */
  private void releaseIntroSound() {
    MediaPlayer sound = introSound; introSound = null;
    if (sound == null) return;
    try { sound.setOnPreparedListener(null); sound.setOnCompletionListener(null); sound.setOnErrorListener(null); sound.release(); } catch (Exception ignored) {}
  }
  private boolean validHTTP(String value) {
    try { URL url = new URL(value); return (url.getProtocol().equals("http") || url.getProtocol().equals("https")) && !url.getHost().isEmpty() && url.getUserInfo() == null; }
    catch (Exception ignored) { return false; }
  }
  /**
   * Serves requests for the asset host: the catalog path is proxied to a provider, every other
   * path maps to a file in the app assets. Other hosts return null and load normally.
   */
  private WebResourceResponse resource(WebResourceRequest request) {
    Uri uri = request.getUrl(); if (!HOST.equals(uri.getHost())) return null;
    try {
      if ("/native/catalog".equals(uri.getPath())) return catalog(uri.getQueryParameter("url"));
      String path = uri.getPath(); if (path == null || path.equals("/")) path = "/index.html";
      if (path.contains("..") || !path.matches("/[a-zA-Z0-9._-]+")) return error(404, "Datei nicht gefunden.");
      // The MIME type comes from the file extension, and any extension not listed is served as
      // HTML.
      String mime = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".webp") ? "image/webp" : path.endsWith(".png") ? "image/png" : "text/html";
      // The asset stream is handed to the WebView, which reads and closes it; no-store keeps each
      // load fresh from the assets.
      return new WebResourceResponse(mime, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), getAssets().open(path.substring(1)));
    } catch (Exception ignored) { return error(404, "Datei nicht gefunden."); }
  }
  /**
   * Fetches a provider playlist or catalog for the page. It runs on the WebView's request thread
   * and follows redirects by hand, so that each hop is checked again by validHTTP.
   */
  private WebResourceResponse catalog(String source) {
    if (!validHTTP(source)) return error(400, "Bitte eine gültige HTTP- oder HTTPS-Adresse eingeben.");
    HttpURLConnection connection = null;
    try {
      URL url = new URL(source);
      // At most six requests are made; if every one redirects, the loop ends and the page gets the
      // too-many-redirects error.
      for (int redirects = 0; redirects < 6; redirects++) {
        connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000); connection.setReadTimeout(45000);
        connection.setRequestProperty("User-Agent", mobile ? "SytelorMobile/1.0" : "SytelorTV/1.0");
        connection.setRequestProperty("Accept", "application/json, audio/x-mpegurl, text/plain, */*");
        // Identity encoding asks the provider not to compress, because the body is passed to the
        // page unchanged.
        connection.setRequestProperty("Accept-Encoding", "identity");
        int status = connection.getResponseCode();
        // A relative Location is resolved against the current URL; a missing header or a target
        // that fails validHTTP throws and ends as the unreachable error.
        if (Arrays.asList(301, 302, 303, 307, 308).contains(status)) {
          String location = connection.getHeaderField("Location"); connection.disconnect(); connection = null;
          if (location == null) throw new IOException(); url = new URL(url, location);
          if (!validHTTP(url.toString())) throw new IOException(); continue;
        }
        // Any non-2xx provider status becomes a 502 for the page, with the provider code in the
        // message; for example, a provider 404 gives 502 and mentions HTTP 404.
        if (status < 200 || status >= 300) { connection.disconnect(); return error(502, "Der Anbieter antwortet mit HTTP " + status + ". Bitte Zugang und Adresse prüfen."); }
        HttpURLConnection finalConnection = connection;
        // The connection stays open until the WebView closes the streamed body.
        InputStream proxied = new FilterInputStream(connection.getInputStream()) {
          // Disconnecting in finally releases the connection even when closing the stream itself
          // fails.
          public void close() throws IOException { try { super.close(); } finally { finalConnection.disconnect(); } }
        };
        // The body is always labelled as plain text, whatever type the provider declares; the page
        // parses it itself.
        return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), proxied);
      }
      // Reached only after six redirects in a row.
      if (connection != null) connection.disconnect(); return error(502, "Zu viele Weiterleitungen beim Anbieter.");
    } catch (Exception ignored) {
      if (connection != null) connection.disconnect();
      return error(502, "Der Anbieter ist vom Gerät aus nicht erreichbar. Adresse und Internetverbindung prüfen.");
    }
  }
  /**
   * Builds a JSON body of the form {"error": message} with the given status; JSONObject.quote
   * escapes quotes and control characters in the message.
   */
  private WebResourceResponse error(int status, String message) {
    String json = "{\"error\":" + JSONObject.quote(message) + "}";
    return new WebResourceResponse("application/json", "UTF-8", status, "Request failed", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Replaces any running playback with the given queue. Order matters: the intro sound and the old
   * player go first, without a closed event to the page, and a fresh access object is created
   * before createPlayer uses it as resolver.
   */
  private void openPlayer(JSONObject queue, boolean demo) {
    if (updates != null) updates.playbackStarted();
    // closePlayer(false) keeps the page, orientation and opening flags untouched, because a new
    // player follows at once.
    releaseIntroSound(); closePlayer(false); demoSession = demo; progressOwner = queue.optString("accountId"); resumeVideo = false; durations.clear(); managedPlayback = new ManagedPlaylistPlayback(queue.optString("accountToken"), progressOwner);
    managedBlocked = false; managedCheckPending = false; managedCheckAt = 0;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    playerView = new PlayerView(this); playerView.setBackgroundColor(Color.BLACK);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); playerView.setControllerAutoShow(true); playerView.setControllerShowTimeoutMs(5000);
    playerView.setShowSubtitleButton(true); playerView.setShowNextButton(true); playerView.setShowPreviousButton(true);
    // The WebView is only hidden, so the page keeps its state for when playback closes.
    root.addView(playerView, new FrameLayout.LayoutParams(-1, -1)); web.setVisibility(View.GONE);
    if (mobile) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); addMobileControls(); }
    createPlayer();
    try {
      JSONArray source = queue.getJSONArray("items");
      // startIndex is clamped into the list: with five items, 12 becomes 4 and -3 becomes 0. With
      // autoplay off only the start item is queued, so it sits at index 0.
      int start = Math.max(0, Math.min(queue.optInt("startIndex"), source.length() - 1)); boolean autoplay = queue.optBoolean("autoplay", true);
      ArrayList<MediaItem> items = new ArrayList<>();
      for (int index = 0; index < source.length(); index++) {
        if (!autoplay && index != start) continue; JSONObject item = source.getJSONObject(index);
        String url = item.getString("url"); JSONObject progress = new JSONObject();
        // Only these keys are copied into the JSON kept in the item extras; record() and isLive()
        // read it back from there.
        for (String key : Arrays.asList("ref", "name", "kind", "seriesRef", "seriesName", "season", "episode")) if (item.has(key)) progress.put(key, item.get(key));
        Bundle extras = new Bundle(); extras.putString("progress", progress.toString());
        items.add(new MediaItem.Builder().setMediaId(item.optString("ref")).setUri(url).setMediaMetadata(new MediaMetadata.Builder().setTitle(item.optString("name")).setExtras(extras).build()).build());
      }
      // startPosition is in seconds: 90.5 becomes 90500 ms, and negative values become 0.
      long position = Math.max(0, (long) (queue.optDouble("startPosition", 0.0) * 1000));
      // Recovery learns the item and start position before playback, so a failure during startup
      // resumes at the requested spot.
      recovery.beginItem(items.get(autoplay ? start : 0).mediaId); recovery.rememberPosition(position);
      // Both ticks start here, and closePlayer removes them.
      player.setMediaItems(items, autoplay ? start : 0, position); desiredPlaying = true; player.prepare(); player.play(); playerView.requestFocus(); progressHandler.postDelayed(progressTick, 5000); progressHandler.postDelayed(managedTick, 1000);
      // Live channels start with the controller hidden and show the channel label instead.
      if (isLive(items.get(autoplay ? start : 0))) { playerView.setControllerAutoShow(false); playerView.hideController(); showLiveChannelLabel(items.get(autoplay ? start : 0).mediaMetadata.title); }
    } catch (Exception ignored) { closePlayer(); }
  }
  /**
   * Builds a new ExoPlayer into the existing PlayerView and makes it the current player.
   * managedPlayback must already be set, because it resolves every data request.
   */
  private void createPlayer() {
    // The exclusion set is copied at creation, so decoders that fail later only affect the next
    // player, which recoverDecoder builds.
    Set<String> failedAtCreation = new HashSet<>(failedDecoders);
    MediaCodecSelector selector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
      List<MediaCodecInfo> candidates = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder));
      // Removes the codecs that failed earlier from the default decoder list for each format
      // request.
      candidates.removeIf(codec -> failedAtCreation.contains(codec.name));  return candidates;
    };
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true).setMediaCodecSelector(selector);
    // In compatibility mode, asynchronous codec queueing is forced off.
    if (recovery.compatibilityMode()) renderers.forceDisableMediaCodecAsynchronousQueueing();
    DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory()
        .setUserAgent(mobile ? "SytelorMobile/1.0" : "SytelorTV/1.2.2").setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(20000).setReadTimeoutMs(30000);
    // Every request first passes through managedPlayback as the ResolvingDataSource resolver, then
    // goes to the HTTP source.
    DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(new ResolvingDataSource.Factory(upstream, managedPlayback));
    ExoPlayer created = new ExoPlayer.Builder(this, renderers).setMediaSourceFactory(sources)
        .setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).build();
    player = created;
    // The true argument lets the player handle audio focus itself.
    player.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
    playerView.setPlayer(player);
    // Every callback checks player == created, so events from a player already released during
    // restart or channel change are ignored.
    player.addListener(new Player.Listener() {
      // Progress is saved before anything else; decoder errors first try an automatic restart, and
      // only when that is refused does the error panel appear.
      @Override public void onPlayerError(PlaybackException error) { if (player == created) { recordCurrent(false); if (!recoverDecoder(error, created)) showPlayerError(playerErrorMessage(error), error.getErrorCodeName()); } }
      @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // On an automatic move to the next item, the finished item is saved as completed at its
        // last position, with the cached duration.
        if (player == created && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && oldPosition.mediaItem != null) record(oldPosition.mediaItem, oldPosition.positionMs, durations.getOrDefault(oldPosition.mediaItem.mediaId, 0L), true);
      }
      @Override public void onPlaybackStateChanged(int state) { if (player == created) { if (state == Player.STATE_READY) { playerView.setCustomErrorMessage(null); recordCurrent(false); } if (state == Player.STATE_ENDED) recordCurrent(true); } }
      @Override public void onIsPlayingChanged(boolean playing) { if (player == created) recordCurrent(false); }
      // Only changes reported as user requests update desiredPlaying; changes for other reasons,
      // such as audio focus or end of media, leave it as it was.
      @Override public void onPlayWhenReadyChanged(boolean playing, int reason) { if (player == created && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) desiredPlaying = playing; }
      // A new item starts a new recovery record and updates the title used by the error panel and
      // the mobile bar.
      @Override public void onMediaItemTransition(MediaItem item, int reason) { if (player == created && item != null) { lastTitle = String.valueOf(item.mediaMetadata.title); recovery.beginItem(item.mediaId); updateMobileControls(item); } }
    });
  }
  /**
   * Handles decoding and decoder-init failures by scheduling a player rebuild; returns false for
   * any other error or when recovery refuses, so the caller shows the error panel.
   */
  private boolean recoverDecoder(PlaybackException error, Player source) {
    if (error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED && error.errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) return false;
    MediaCodecInfo failedCodec = null;
    int hops = 0;
    // Walks at most 16 causes to find the codec that failed, stopping at the first one found.
    for (Throwable cause = error; cause != null && hops < 16; hops++, cause = cause.getCause()) {
      if (cause instanceof MediaCodecDecoderException) { failedCodec = ((MediaCodecDecoderException) cause).codecInfo; break; }
      if (cause instanceof MediaCodecRenderer.DecoderInitializationException) { failedCodec = ((MediaCodecRenderer.DecoderInitializationException) cause).codecInfo; break; }
    }
    // The failed decoder is only excluded when another decoder can take over the format.
    boolean alternativeExists = false;
    // A candidate counts as an alternative when it has another name, is not excluded already and
    // supports the renderer's format when that format is known.
    if (failedCodec != null) {
      try {
        Format activeFormat = error instanceof ExoPlaybackException ? ((ExoPlaybackException) error).rendererFormat : null;
        List<MediaCodecInfo> candidates = MediaCodecSelector.DEFAULT.getDecoderInfos(failedCodec.mimeType, failedCodec.secure, false);
        for (MediaCodecInfo candidate : candidates) if (!candidate.name.equals(failedCodec.name) && !failedDecoders.contains(candidate.name) && (activeFormat == null || candidate.isFormatSupported(activeFormat))) { alternativeExists = true; break; }
      } catch (Exception ignored) {}
    }
    // Recovery decides whether another automatic attempt is allowed, and is told whether a
    // different decoder exists.
    if (!recovery.tryAutomaticRecovery(alternativeExists)) return false;
    // Without an alternative, nothing is excluded and the restart tries the same decoder again.
    if (alternativeExists) failedDecoders.add(failedCodec.name);
    playerView.setCustomErrorMessage("Wiedergabe wird an derselben Stelle wiederhergestellt …");
    // The rebuild runs after 250 ms, and only if the player that failed is still the current one.
    pendingRecovery = () -> { pendingRecovery = null; if (player == source) restartPlayback(true); }; progressHandler.postDelayed(pendingRecovery, 250);
    return true;
  }
  /**
   * Rebuilds the player with the same queue, item, position, track choices, speed and volume. A
   * manual restart also drops the cached access for the current URL and lifts any block.
   */
  private void restartPlayback(boolean automatic) {
    ExoPlayer current = player; if (current == null) return;
    if (!automatic) {
      String url = currentManagedURI();
      if (url != null && managedPlayback != null) managedPlayback.invalidate(url);
      managedBlocked = false; managedCheckAt = 0;
    }
    try {
      ArrayList<MediaItem> items = new ArrayList<>();
      for (int index = 0; index < current.getMediaItemCount(); index++) items.add(current.getMediaItemAt(index));
      if (items.isEmpty()) return;
      // Live items restart at the player's default position instead of a stored offset; other
      // items take the position recovery gives for resuming.
      int itemIndex = current.getCurrentMediaItemIndex(); long position = isLive(current.getCurrentMediaItem()) ? C.TIME_UNSET : recovery.resumePosition(current.getCurrentPosition());
      // An automatic restart keeps the play or pause state the user last chose; a manual one
      // always plays.
      boolean playWhenReady = automatic ? desiredPlaying : true;
      TrackSelectionParameters tracks = current.getTrackSelectionParameters(); PlaybackParameters speed = current.getPlaybackParameters(); float volume = current.getVolume();
      // The last frame stays visible across the reset; player is nulled before release so the old
      // listener's callbacks are ignored, and createPlayer assigns the new one.
      removePlayerError(); playerView.setKeepContentOnPlayerReset(true); playerView.setPlayer(null); player = null; current.release(); createPlayer();
      player.setTrackSelectionParameters(tracks); player.setPlaybackParameters(speed); player.setVolume(volume);
      player.setMediaItems(items, itemIndex, position); player.prepare(); desiredPlaying = playWhenReady; player.setPlayWhenReady(playWhenReady); playerView.requestFocus();
      // An automatic restart that resumes playing hides the controller again.
      if (automatic && playWhenReady) playerView.hideController();
    } catch (Exception ignored) { showPlayerError("Die Wiedergabe konnte nicht wiederhergestellt werden. Deine Abspielposition bleibt gespeichert.", "PLAYER_RESTART_FAILED"); }
  }
  /**
   * An item is live when kind is "live" in its progress extras; missing extras or malformed JSON
   * give false.
   */
  private boolean isLive(MediaItem item) {
    try { return item != null && item.mediaMetadata.extras != null && "live".equals(new JSONObject(item.mediaMetadata.extras.getString("progress", "{}")).optString("kind")); }
    catch (Exception ignored) { return false; }
  }
  /**
   * Builds one bar button with a minimum touch size of 48 dp in both directions.
   */
  private Button mobileButton(String label, String description, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setContentDescription(description); button.setTextSize(14);
    button.setTextColor(Color.WHITE); button.setBackgroundColor(0xAA16233B); int size = (int) (48 * getResources().getDisplayMetrics().density);
    button.setMinWidth(size); button.setMinimumWidth(size); button.setMinimumHeight(size); button.setOnClickListener(view -> action.run());
    return button;
  }
  /**
   * Mobile only: a top bar with back button, title, channel buttons and rotate button. Its
   * visibility follows the player controller.
   */
  private void addMobileControls() {
    mobileControls = new LinearLayout(this); mobileControls.setOrientation(LinearLayout.HORIZONTAL); mobileControls.setGravity(Gravity.CENTER_VERTICAL);
    mobileControls.setPadding(8, 4, 8, 4); mobileControls.setBackgroundColor(0xBB090C11);
    // The back button closes the player and returns to the library page.
    int height = (int) (48 * getResources().getDisplayMetrics().density); mobileControls.addView(mobileButton("‹", "Zur Mediathek", this::closePlayer), new LinearLayout.LayoutParams(height, height));
    mobileTitle = new TextView(this); mobileTitle.setTextColor(Color.WHITE); mobileTitle.setTextSize(14); mobileTitle.setMaxLines(2); mobileTitle.setPadding(8, 0, 8, 0);
    mobileControls.addView(mobileTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    mobilePrevious = mobileButton("−", "Vorheriger Sender", () -> requestLiveChannel(-1));
    mobileNext = mobileButton("+", "Nächster Sender", () -> requestLiveChannel(1)); mobileControls.addView(mobilePrevious); mobileControls.addView(mobileNext);
    mobileRotate = mobileButton("Drehen", "Hochformat oder Querformat", () -> {
      boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      // Toggles between user portrait and sensor landscape, based on the current configuration.
      setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }); mobileControls.addView(mobileRotate);
    root.addView(mobileControls, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    // The bar appears and disappears together with the playback controller.
    playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> { if (mobileControls != null) mobileControls.setVisibility(visibility); });
  }
  /**
   * Has no effect on TV, where no bar exists; channel buttons show only for live items.
   */
  private void updateMobileControls(MediaItem item) {
    if (mobileControls == null) return; mobileTitle.setText(item.mediaMetadata.title);
    boolean live = isLive(item); mobilePrevious.setVisibility(live ? View.VISIBLE : View.GONE); mobileNext.setVisibility(live ? View.VISIBLE : View.GONE);
  }
  /**
   * Builds a live item from a page answer. ref, name, kind and url are all required, and a missing
   * one throws, which changeLiveChannel turns into a toast.
   */
  private MediaItem liveMedia(JSONObject item) throws Exception {
    JSONObject progress = new JSONObject(); for (String key : Arrays.asList("ref", "name", "kind")) progress.put(key, item.get(key));
    Bundle extras = new Bundle(); extras.putString("progress", progress.toString());
    return new MediaItem.Builder().setMediaId(item.getString("ref")).setUri(item.getString("url"))
        .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.getString("name")).setExtras(extras).build()).build();
  }
  /**
   * Creates the bottom-left label on first use and restarts its 2600 ms hide timer on every call.
   */
  private void showLiveChannelLabel(CharSequence title) {
    if (liveChannelLabel == null) {
      liveChannelLabel = new TextView(this); liveChannelLabel.setTextColor(Color.WHITE); liveChannelLabel.setTextSize(22); liveChannelLabel.setPadding(24, 16, 24, 16); liveChannelLabel.setBackgroundColor(0xDD111A2C);
      FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT); layout.setMargins(42, 0, 42, 42); root.addView(liveChannelLabel, layout);
    }
    // The hint text depends on the shell: touch on mobile, arrow keys and OK on TV.
    liveChannelLabel.setText(title + (mobile ? "  ·  Tippen für Sender + / −" : "  ·  ↑ / ↓ Sender  ·  OK Bedienung")); liveChannelLabel.setVisibility(View.VISIBLE);
    progressHandler.removeCallbacks(hideLiveChannelLabel); progressHandler.postDelayed(hideLiveChannelLabel, 2600);
  }
  /**
   * Asks the page for the next (+1) or previous (-1) channel relative to the current live item.
   * The page answers through changeLiveChannel or cancelLiveChannel, echoing the request id.
   */
  private void requestLiveChannel(int direction) {
    MediaItem current = player == null ? null : player.getCurrentMediaItem(); if (!isLive(current) || liveChannelPending) return;
    try {
      JSONObject request = new JSONObject(); request.put("ref", current.mediaId); request.put("direction", direction); request.put("requestId", ++liveStepRequest); liveChannelPending = true;
      // The timeout clears the pending flag only if no newer step was requested in the meantime.
      int pending = liveStepRequest; progressHandler.postDelayed(() -> { if (pending == liveStepRequest) liveChannelPending = false; }, 3000);
      // The JSON object is embedded directly as the event's detail literal.
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-live-step',{detail:" + request + "}))", null);
    } catch (Exception ignored) { liveChannelPending = false; }
  }
  /**
   * Picks the message for the error panel: the first access failure or HTTP status in the cause
   * chain wins, then container and decoder codes, then a live or general fallback.
   */
  private String playerErrorMessage(PlaybackException error) {
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      if (cause instanceof ManagedPlaylistPlayback.AccessException) return cause.getMessage();
      if (cause instanceof HttpDataSource.InvalidResponseCodeException) return "Der Anbieter antwortet mit HTTP " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode + ". Prüfe den Zugang und versuche es erneut.";
    }
    if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) return "Die Quelle liefert kein abspielbares Videoformat. Versuche eine andere Fassung.";
    if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) return "Dieses Bild- oder Tonformat kann das Gerät nicht wiedergeben. Versuche eine andere Fassung.";
    if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) return "Die Bild- oder Tonverarbeitung wurde unterbrochen. Deine Abspielposition ist gespeichert. Du kannst an dieser Stelle erneut starten.";
    if (player != null && isLive(player.getCurrentMediaItem())) return "Der Sender ist gerade nicht erreichbar. Prüfe die Verbindung und versuche es erneut.";
    return "Die Wiedergabe wurde unterbrochen. Prüfe die Verbindung und den Zugang zu deiner Quelle. Deine Abspielposition ist gespeichert.";
  }
  /**
   * Returns the current item's URI only when ManagedPlaylistPlayback.managed accepts it; for other
   * sources it returns null, and no managed checks run.
   */
  private String currentManagedURI() {
    MediaItem item = player == null ? null : player.getCurrentMediaItem(); String url = item == null || item.localConfiguration == null ? null : item.localConfiguration.uri.toString();
    return url != null && ManagedPlaylistPlayback.managed(url) ? url : null;
  }
  /**
   * Saves progress, blocks further checks, clears resume intents and stops the player before
   * showing the panel; only the retry button, a channel change or a new queue lifts the block.
   */
  private void stopManagedPlayback(String message, String reference) {
    if (player == null) return; recordCurrent(false); managedBlocked = true; managedResumePending = false; desiredPlaying = false; resumeVideo = false;
    player.pause(); player.stop(); showPlayerError(message, reference);
  }
  /**
   * Checks access for the URL on a background thread. Calls made while a check runs only record
   * the resume wish; the next renewal may start five seconds later at the earliest.
   */
  private void checkManagedPlayback(String url, boolean resume) {
    ManagedPlaylistPlayback access = managedPlayback;
    if (access == null || managedBlocked) return;
    if (resume) managedResumePending = true; if (managedCheckPending) return; managedCheckPending = true;
    managedCheckAt = SystemClock.elapsedRealtime() + 5000;
    new Thread(() -> {
      String message = null; int status = 0;
      try { access.check(url); }
      catch (ManagedPlaylistPlayback.AccessException error) { message = error.getMessage(); status = error.status; }
      catch (Exception error) { message = "Der Kundenzugang konnte gerade nicht geprüft werden."; status = 503; }
      // Copies into effectively final locals for the UI-thread lambda.
      String failure = message; int code = status;
      runOnUiThread(() -> {
        // The result is dropped if the queue was replaced or the player closed while the check
        // ran.
        if (access != managedPlayback || player == null) return;
        // The pending flag is cleared before the URL comparison, so a result for an item that is
        // no longer current still frees the next check.
        managedCheckPending = false; if (!url.equals(currentManagedURI())) return;
        if (failure != null) {
          // Statuses 401 to 404, or an access no longer authorized, stop playback; other failures,
          // such as the 503 from network errors, keep playing and managedTick tries again later.
          if (code == 401 || code == 402 || code == 403 || code == 404 || !access.authorized(url)) stopManagedPlayback(failure, "CUSTOMER_ACCESS_FAILED");
          return;
        }
        // A resume waiting on this check plays only if the activity is visible again and playback
        // was not blocked meanwhile.
        if (managedResumePending && activityVisible && !managedBlocked) {
          managedResumePending = false; resumeVideo = false;
          player.play();
        }
      });
    }, "SytelorCustomerAccess").start();
  }
  private void removePlayerError() { if (errorPanel != null) { root.removeView(errorPanel); errorPanel = null; } }
  /**
   * Saves progress for the current item. A player in error state reports its position through
   * recovery, and a not-ready player at position 0 is skipped, so startup cannot overwrite stored
   * progress with zero.
   */
  private void recordCurrent(boolean completed) {
    if (player == null) return; MediaItem item = player.getCurrentMediaItem(); if (item == null) return;
    int state = player.getPlaybackState(); long position = player.getCurrentPosition();
    if (player.getPlayerError() != null) position = recovery.resumePosition(position);
    if (state != Player.STATE_READY && state != Player.STATE_ENDED && position == 0) return;
    // Only positions from a ready or ended player feed recovery as trusted resume points.
    if (state == Player.STATE_READY || state == Player.STATE_ENDED) recovery.rememberPosition(position);
    // A positive duration refreshes the cache; otherwise the cached value is used, or 0 when none
    // exists.
    long duration = player.getDuration(); if (duration > 0) durations.put(item.mediaId, duration); else duration = durations.getOrDefault(item.mediaId, 0L);
    if (!demoSession) record(item, position, duration, completed || state == Player.STATE_ENDED);
  }
  /**
   * Synchronized on the activity, like getPendingProgress and ackProgress, which run on the bridge
   * thread and read and write the same preference.
   */
  private synchronized void record(MediaItem item, long position, long duration, boolean completed) {
    if (demoSession || progressOwner.isEmpty() || item.mediaMetadata.extras == null) return;
    try {
      JSONObject progress = new JSONObject(item.mediaMetadata.extras.getString("progress", "{}")); if (progress.optString("ref").isEmpty()) return;
      boolean live = "live".equals(progress.optString("kind"));
      JSONObject entry = new JSONObject(); entry.put("ref", progress.getString("ref")); entry.put("title", progress.optString("name"));
      entry.put("kind", progress.optString("kind")); entry.put("seriesRef", progress.opt("seriesRef")); entry.put("seriesTitle", progress.opt("seriesName"));
      // Positions and durations are stored in seconds, and live items always store 0 for both.
      entry.put("season", progress.optInt("season")); entry.put("episode", progress.optInt("episode")); entry.put("position", live ? 0 : Math.max(0, position) / 1000.0);
      // Within the last ten seconds counts as completed: with a duration of 3,600,000 ms, a
      // position of 3,592,000 ms is completed. Live items are never completed.
      entry.put("duration", live ? 0 : Math.max(0, duration) / 1000.0); entry.put("completed", !live && (completed || duration > 0 && position >= duration - 10000));
      entry.put("updatedAt", System.currentTimeMillis());
      JSONObject ownedEntry = new JSONObject().put("owner", progressOwner).put("entry", entry);
      // Entries are keyed owner|mediaId, so a new save for the same item replaces the old one.
      JSONObject pending = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}")); pending.put(progressOwner + "|" + item.mediaId, ownedEntry);
      // Above 250 entries, the one with the oldest updatedAt is removed. One save adds at most one
      // entry, so the store goes from 251 back to 250.
      if (pending.length() > 250) {
        long oldest = Long.MAX_VALUE; String reference = null;
        for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
          String key = keys.next(); long updated = pending.getJSONObject(key).getJSONObject("entry").optLong("updatedAt");
          if (updated < oldest) { oldest = updated; reference = key; }
        }
        if (reference != null) pending.remove(reference);
      }
      getPreferences(MODE_PRIVATE).edit().putString("progress", pending.toString()).apply();
      // The page receives the same owned entry at once, as the detail of a progress event.
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-native-progress',{detail:" + ownedEntry + "}))", null);
    } catch (Exception ignored) {}
  }
  /**
   * Shows a centered panel with title, message, code, a retry button and a back-to-library button,
   * replacing any panel already shown.
   */
  private void showPlayerError(String message, String code) {
    if (errorPanel != null) root.removeView(errorPanel); errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setPadding(32, 24, 32, 24); errorPanel.setBackgroundColor(0xF211161D);
    errorText = new TextView(this); errorText.setText(lastTitle + "\n\n" + message + "\n" + code); errorText.setTextColor(Color.WHITE); errorText.setTextSize(20); errorPanel.addView(errorText);
    // Retry clears the decoder exclusions and recovery's manual state, then restarts with access
    // invalidation; the label differs for live items.
    Button retry = new Button(this); retry.setText(player != null && isLive(player.getCurrentMediaItem()) ? "Erneut versuchen" : "An dieser Stelle fortsetzen"); retry.setOnClickListener(view -> { if (player != null) { failedDecoders.clear(); recovery.retryManually(); restartPlayback(false); } }); errorPanel.addView(retry);
    Button close = new Button(this); close.setText("Zur Mediathek"); close.setOnClickListener(view -> closePlayer()); errorPanel.addView(close);
    // Panel width: on mobile the smaller of 560 dp and screen width minus 32 dp; on TV the smaller
    // of 840 px and screen width minus 80 px, so a 1920 px screen gives 840.
    int maximumWidth = mobile ? (int) (560 * getResources().getDisplayMetrics().density) : 840, screenWidth = mobile ? getResources().getDisplayMetrics().widthPixels - (int) (32 * getResources().getDisplayMetrics().density) : getResources().getDisplayMetrics().widthPixels - 80;
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.min(screenWidth, maximumWidth), -2, Gravity.CENTER); root.addView(errorPanel, layout); retry.requestFocus();
  }
  /**
   * Closing from the UI always returns to the library page.
   */
  private void closePlayer() {
    closePlayer(true);
  }
  /**
   * Tears down all playback state. With returnHome false (used by openPlayer) the page is not
   * notified and the opening flags and orientation stay unchanged.
   */
  private void closePlayer(boolean returnHome) {
    progressHandler.removeCallbacks(managedTick); if (managedPlayback != null) { managedPlayback.close(); managedPlayback = null; } managedCheckPending = false; managedBlocked = false; managedResumePending = false;
    // Bumping liveStepRequest makes any page answer for an earlier channel step mismatch and be
    // ignored.
    liveStepRequest++; liveChannelPending = false; progressHandler.removeCallbacks(hideLiveChannelLabel);
    // Progress is saved before the player is released, because recordCurrent reads from the live
    // player.
    if (liveChannelLabel != null) { root.removeView(liveChannelLabel); liveChannelLabel = null; } recordCurrent(false); progressHandler.removeCallbacks(progressTick);
    if (pendingRecovery != null) { progressHandler.removeCallbacks(pendingRecovery); pendingRecovery = null; }
    // player is nulled before release, so listener callbacks and ticks see no player.
    ExoPlayer current = player; player = null; if (current != null) current.release();
    if (playerView != null) { root.removeView(playerView); playerView = null; } removePlayerError(); recovery.reset(); failedDecoders.clear(); desiredPlaying = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (web != null) { web.setVisibility(View.VISIBLE); web.requestFocus(); }
    resumeVideo = false;
    // Only on a real return: clears the opening flags, tells the page playback closed and lets the
    // update manager go idle.
    if (returnHome && web != null) { nativeOpening = false; webPlaybackActive = false; web.evaluateJavascript("window.dispatchEvent(new Event('sytelor-native-closed'))", null); if (updates != null) updates.idleAgain(); }
    if (mobile && returnHome) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    if (mobileControls != null) { root.removeView(mobileControls); mobileControls = null; }
  }
  /**
   * Back closes a player first, then cancels a native open still in progress, otherwise asks the
   * page; anything but true from the page leads to the exit dialog.
   */
  private void handleBack() {
    if (player != null) { closePlayer(); return; }
    if (nativeOpening) { openRequest++; nativeOpening = false; webPlaybackActive = false; return; }
    // evaluateJavascript reports the result as JSON text, so a page answer of true arrives as the
    // string "true".
    web.evaluateJavascript("window.HVMobile?HVMobile.back():window.TVNavigation?TVNavigation.back():false", value -> { if (!"true".equals(value)) new Bridge().exit(); });
  }
  @Override public void onBackPressed() { handleBack(); }
  /**
   * During live playback, channel keys and media next/previous step channels, as do up/down when
   * neither the controller nor the error panel is showing. Play/pause, rewind and fast-forward
   * keys are handled for any playback.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // The key-up of a held zapping key is consumed, so it does not reach views after the step.
    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == zappingKey) {
      zappingKey = 0; return true;
    }
    if (player != null && isLive(player.getCurrentMediaItem())) {
      int key = event.getKeyCode();
      int direction = key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 :
          key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? -1 : 0;
      // Up/down step channels only while the controller is not fully shown and no error panel is
      // open; otherwise they move focus as usual.
      if (direction == 0 && playerView != null && !playerView.isControllerFullyVisible() && errorPanel == null) {
        if (key == KeyEvent.KEYCODE_DPAD_UP) direction = 1; else if (key == KeyEvent.KEYCODE_DPAD_DOWN) direction = -1;
      }
      if (direction != 0) {
        // Only the first key-down steps; repeats from holding the key are consumed without another
        // request.
        if (event.getAction() == KeyEvent.ACTION_DOWN) { zappingKey = key; if (event.getRepeatCount() == 0) requestLiveChannel(direction); }
        return true;
      }
    }
    if (player != null) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.isPlaying()) player.pause(); else player.play(); return true; }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) { player.seekBack(); return true; }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { player.seekForward(); return true; }
      }
      return super.dispatchKeyEvent(event);
    }
    return super.dispatchKeyEvent(event);
  }
  /**
   * The update manager handles its own request codes first; code 21 then answers the pending file
   * chooser.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data); if (updates != null && updates.activityResult(requestCode)) return;
    if (requestCode != 21 || fileCallback == null) return;
    // A cancelled picker or a result without data answers null.
    Uri[] result = resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
    fileCallback.onReceiveValue(result); fileCallback = null;
  }
  /**
   * Saves progress, remembers whether the player was meant to play, and pauses it.
   */
  @Override protected void onPause() {
    activityVisible = false; if (updates != null) updates.pause(); releaseIntroSound();
    super.onPause(); if (player != null) { recordCurrent(false); resumeVideo = player.getPlayWhenReady(); player.pause(); }
  }
  @Override protected void onResume() {
    // A managed item that is no longer authorized is checked first and plays after success; other
    // items play unless blocked.
    super.onResume(); activityVisible = true; if (player != null && resumeVideo) { String url = currentManagedURI(); if (url != null && managedPlayback != null && !managedPlayback.authorized(url)) checkManagedPlayback(url, true); else if (!managedBlocked) player.play(); }
    if (updates != null) updates.resume();
  }
  /**
   * closePlayer runs while the WebView still exists, so the page receives the closed event before
   * the WebView is destroyed.
   */
  @Override protected void onDestroy() {
    activityVisible = false; if (updates != null) updates.destroy(); releaseIntroSound(); closePlayer();
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (web != null) { web.removeJavascriptInterface("SytelorTV"); if (mobile) web.removeJavascriptInterface("SytelorMobile"); web.destroy(); }
    super.onDestroy();
  }

  /**
   * Methods exposed to the page. They are called on a WebView background thread, so all view and
   * player work goes through runOnUiThread.
   */
  private class Bridge {
    @JavascriptInterface public String getAppVersion() {
      // Mobile takes the version name from the package; TV asks the update manager, and an empty
      // string means unknown.
      if (mobile) try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { return ""; }
      return updates == null ? "" : updates.version();
    }
    @JavascriptInterface public boolean isStoreBuild() { return storeBuild; }
    @JavascriptInterface public void checkForUpdates() { runOnUiThread(() -> { if (updates != null) updates.check(true); }); }
    /**
     * Reports whether the page's own web player is playing. When it stops while a native open is
     * still waiting, that open is cancelled and the update manager goes idle.
     */
    @JavascriptInterface public void setPlaybackActive(boolean active) {
      runOnUiThread(() -> {
        boolean hadPlayback = webPlaybackActive; webPlaybackActive = active;
        if (active) { if (updates != null) updates.playbackStarted(); }
        else {
          boolean pendingOpen = player == null && nativeOpening;
          if (pendingOpen) { openRequest++; nativeOpening = false; }
          if (updates != null && (hadPlayback || pendingOpen)) updates.idleAgain();
        }
      });
    }
    @JavascriptInterface public void playIntroSound() { runOnUiThread(MainActivity.this::startIntroSound); }
    @JavascriptInterface public void stopIntroSound() { runOnUiThread(MainActivity.this::releaseIntroSound); }
    /**
     * Clears the pending step only if the cancel refers to the latest request.
     */
    @JavascriptInterface public void cancelLiveChannel(int requestId) { runOnUiThread(() -> { if (requestId == liveStepRequest) liveChannelPending = false; }); }
    /**
     * Switches to the channel the page chose. The answer must match the latest request id and the
     * current item's ref, be live and have a valid URL, or it is ignored.
     */
    @JavascriptInterface public void changeLiveChannel(String value) {
      runOnUiThread(() -> {
        try {
          JSONObject request = new JSONObject(value); JSONObject source = request.getJSONObject("item"); MediaItem current = player == null ? null : player.getCurrentMediaItem();
          if (current == null || !isLive(current) || request.optInt("requestId", -1) != liveStepRequest || !current.mediaId.equals(request.optString("currentRef"))
              || !"live".equals(source.optString("kind")) || !validHTTP(source.optString("url"))) return;
          // Saves progress for the old channel and resets all per-item state, including any block
          // from a failed access check.
          liveChannelPending = false; recordCurrent(false); removePlayerError(); durations.clear(); failedDecoders.clear(); recovery.reset();
          managedBlocked = false; managedCheckAt = 0;
          if (pendingRecovery != null) { progressHandler.removeCallbacks(pendingRecovery); pendingRecovery = null; }
          // Each channel switch gets a fresh player rather than a new item on the old one.
          ExoPlayer old = player; player = null; old.release(); createPlayer(); MediaItem next = liveMedia(source);
          recovery.beginItem(next.mediaId); player.setMediaItem(next); player.prepare(); desiredPlaying = true; player.play();
          playerView.setControllerAutoShow(false); playerView.hideController(); playerView.requestFocus(); showLiveChannelLabel(next.mediaMetadata.title);
          // Confirms the switch to the page with the request id and the new channel's ref.
          JSONObject completed = new JSONObject(); completed.put("requestId", liveStepRequest); completed.put("ref", next.mediaId);
          web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sytelor-live-changed',{detail:" + completed + "}))", null);
        } catch (Exception ignored) { liveChannelPending = false; Toast.makeText(MainActivity.this, "Senderwechsel nicht möglich. Bitte erneut versuchen.", Toast.LENGTH_SHORT).show(); }
      });
    }
    /**
     * Opens a queue from the page. The id is taken on the bridge thread, and every later UI step
     * checks it, so back, a stop of web playback or a newer open drops this one.
     */
    @JavascriptInterface public void playQueue(final String value) {
      final int requestId = ++openRequest;
      runOnUiThread(() -> { if (requestId != openRequest) return; nativeOpening = true; if (updates != null) updates.playbackStarted(); });
      new Thread(() -> {
        try {
          final JSONObject body = new JSONObject(value); JSONArray source = body.getJSONArray("items");
          // Between 1 and 10000 items are accepted, and every URL must pass validHTTP.
          if (source.length() == 0 || source.length() > 10000) throw new IOException();
          for (int index = 0; index < source.length(); index++) if (!validHTTP(source.getJSONObject(index).getString("url"))) throw new IOException();
          // Only the bundled demo stream plays without a confirmed account.
          boolean demo = body.optBoolean("demo") && source.length() == 1 && source.getJSONObject(0).getString("url").equals("https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8");
          if (!demo) {
            // The token must be the fixed prefix followed by exactly 43 characters from letters,
            // digits, underscore and hyphen.
            String token = body.getString("accountToken"); if (!token.matches("HV2-[A-Za-z0-9_-]{43}")) throw new IOException();
            // POSTs an empty JSON object with the token as bearer credential; any status but 200
            // fails the open.
            HttpURLConnection http = (HttpURLConnection) new URL("https://streaming-portal.example/api/access").openConnection();
            try {
              http.setRequestMethod("POST"); http.setConnectTimeout(20000); http.setReadTimeout(20000); http.setRequestProperty("Authorization", "Bearer " + token);
              http.setRequestProperty("Content-Type", "application/json"); http.setDoOutput(true);
              try (OutputStream sending = http.getOutputStream()) { sending.write("{}".getBytes(StandardCharsets.UTF_8)); }
              if (http.getResponseCode() != 200) throw new IOException("access");
              ByteArrayOutputStream received = new ByteArrayOutputStream();
              try (InputStream reading = http.getInputStream()) {
                // The response is read into memory and rejected once it passes 20000 bytes.
                byte[] chunk = new byte[4096]; int bytes; while ((bytes = reading.read(chunk)) != -1) { received.write(chunk, 0, bytes); if (received.size() > 20000) throw new IOException(); }
              }
              JSONObject access = new JSONObject(new String(received.toByteArray(), StandardCharsets.UTF_8));
              // The access answer must allow playback and name the same account id as the queue.
              if (!access.optBoolean("canPlay") || !access.optString("id").equals(body.getString("accountId"))) throw new IOException("access");
            } finally { http.disconnect(); }
          }
          // Opens only if this is still the latest request; the opening flag clears after the
          // player exists.
          runOnUiThread(() -> { if (requestId == openRequest) { openPlayer(body, demo); nativeOpening = false; } });
        } catch (Exception ignored) {
          runOnUiThread(() -> {
            if (requestId != openRequest) return; nativeOpening = false;
            new AlertDialog.Builder(MainActivity.this).setTitle("Wiedergabe nicht gestartet").setMessage("Bitte prüfe deine Internetverbindung und deinen Kontostatus unter Mein Konto.").setPositiveButton("OK", null).show();
            if (updates != null) updates.idleAgain();
          });
        }
      }).start();
    }
    /**
     * Returns as a JSON array the stored entries owned by the given account; if the store cannot
     * be parsed, it returns what was gathered so far, possibly an empty array.
     */
    @JavascriptInterface public String getPendingProgress(String accountId) {
      synchronized (MainActivity.this) {
        JSONArray entries = new JSONArray();
        try {
          JSONObject pending = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}"));
          for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) {
            JSONObject ownedEntry = pending.getJSONObject(keys.next());
            if (accountId.equals(ownedEntry.optString("owner"))) entries.put(ownedEntry.getJSONObject("entry"));
          }
        } catch (Exception ignored) {}
        return entries.toString();
      }
    }
    /**
     * Removes an entry only if its stored updatedAt is not newer than the acknowledged one; for
     * example, stored 1000 and ack 900 keeps the entry, because a later save has not been
     * confirmed.
     */
    @JavascriptInterface public void ackProgress(String accountId, String ref, long updatedAt) {
      synchronized (MainActivity.this) {
        try {
          JSONObject pending = new JSONObject(getPreferences(MODE_PRIVATE).getString("progress", "{}"));
          String key = accountId + "|" + ref; JSONObject ownedEntry = pending.optJSONObject(key);
          if (ownedEntry != null && ownedEntry.getJSONObject("entry").optLong("updatedAt") <= updatedAt) {
            pending.remove(key); getPreferences(MODE_PRIVATE).edit().putString("progress", pending.toString()).apply();
          }
        } catch (Exception ignored) {}
      }
    }
    /**
     * Opens a payment page in an external app. Store builds ignore this; only https links to the
     * two listed hosts pass, and without a handling app a dialog explains where to pay instead.
     */
    @JavascriptInterface public void openPayment(String value) {
      if (storeBuild) return;
      try {
        Uri target = Uri.parse(value);
        if (!"https".equals(target.getScheme()) || !Arrays.asList("checkout.stripe.com", "billing.stripe.com").contains(target.getHost())) return;
        runOnUiThread(() -> {
          try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
          catch (ActivityNotFoundException missing) {
            new AlertDialog.Builder(MainActivity.this).setTitle("Zahlung auf dem Handy öffnen")
              .setMessage("Öffne Sytelor auf deinem Handy und übernimm dein Konto mit dem Zugangscode unter Mein Konto. Dort kannst du Premium aktivieren und verwalten.")
              .setPositiveButton("OK", null).show();
          }
        });
      } catch (Exception ignored) {}
    }
    /**
     * Asks for confirmation before finishing the activity; the negative button just closes the
     * dialog.
     */
    @JavascriptInterface public void exit() {
      runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this).setTitle("Sytelor beenden?").setPositiveButton("Beenden", (dialog, button) -> finish()).setNegativeButton("Zurück", null).show());
    }
  }
}
