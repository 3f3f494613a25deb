package com.sytelor.cinema.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app as Robolectric starts it, driven the way the page and the user drive it. */
final class Support {
  private Support() {}

  /**
   * PageShadow.scripts is static, so it is cleared for events() to see only this launch.
   */
  static ActivityController<MainActivity> launch() { PageShadow.scripts.clear(); return Robolectric.buildActivity(MainActivity.class).setup(); }
  static WebView web(MainActivity activity) {
    // Child 0 of the content view is the app's root layout. The WebView is found there by type,
    // not by position.
    FrameLayout root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int index = 0; index < root.getChildCount(); index++) if (root.getChildAt(index) instanceof WebView) return (WebView) root.getChildAt(index);
    throw new AssertionError("no WebView");
  }
  /** Calls the page's bridge SytelorTV as the page's script would. */
  static Object bridge(MainActivity activity, String method, Object... arguments) { return call(shadowOf(web(activity)).getJavascriptInterface("SytelorTV"), method, arguments); }
  static Object call(Object target, String method, Object... arguments) {
    try {
      // The first own declared method with this name and argument count is used. Overloads of
      // equal arity are not told apart, and inherited methods are not found.
      for (Method candidate : target.getClass().getDeclaredMethods()) if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length) { candidate.setAccessible(true); return candidate.invoke(target, arguments); }
    } catch (Exception error) { throw new AssertionError(error); }
    throw new AssertionError("no method " + method);
  }
  @SuppressWarnings("unchecked") static <T> T field(Object target, String name) {
    // getDeclaredField sees only fields declared by the target's own class.
    try { Field field = target.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(target); }
    catch (Exception error) { throw new AssertionError(error); }
  }
  static void setField(Object target, String name, Object value) {
    try { Field field = target.getClass().getDeclaredField(name); field.setAccessible(true); field.set(target, value); }
    catch (Exception error) { throw new AssertionError(error); }
  }
  /** The dialog with this title that is open now, or null. */
  static AlertDialog dialog(String title) {
    // String.valueOf turns a missing title into "null", which matches no title used here.
    for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof AlertDialog && shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) return (AlertDialog) shown;
    return null;
  }
  /** The window events the app dispatched to the page with this name, oldest first. */
  static List<String> events(String name) { return PageShadow.scripts.stream().filter(script -> script.contains("'" + name + "'")).collect(Collectors.toList()); }
  /**
   * Starts the stand-in of stubs/ for the portal, the media origin and the demo stream once, unless
   * one already answers on port 443; it offers target/resources.ap_ as TV update 1.3.0 (10300).
   */
  static synchronized void standIn() {
    if (reachable()) return;
    String build = System.getProperty("build.dir"), stubs = System.getProperty("stubs.source");
    try {
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stubs + "/PortalStandIn.java", build + "/stubs/keystore.p12", "stubstub", stubs, build + "/resources.ap_", "10300", "1.3.0")
        .redirectErrorStream(true).redirectOutput(new File(build, "stubs/stand-in.log")).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      // Checks every 200 ms for up to 60 s. Fails at once if the process has ended.
      for (long end = System.currentTimeMillis() + 60000; !reachable(); Thread.sleep(200)) if (!process.isAlive() || System.currentTimeMillis() > end) throw new AssertionError("stand-in did not start, see target/stubs/stand-in.log");
    } catch (IOException | InterruptedException error) { throw new AssertionError(error); }
  }
  private static boolean reachable() { try (Socket socket = new Socket("127.0.0.1", 443)) { return true; } catch (IOException closed) { return false; } }
  /** Lets the main looper and background threads run until the condition holds, at most the given real time. */
  static boolean await(long millis, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // Each pass moves the main looper's clock 50 ms, running the tasks posted for then. The real
      // sleep lets background threads progress.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); if (condition.getAsBoolean()) return true;
      try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
    // One last check once the time is up.
    return condition.getAsBoolean();
  }
}
