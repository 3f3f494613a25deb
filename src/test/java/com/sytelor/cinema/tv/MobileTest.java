package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * These run against the phone build's manifest and resources, and PageShadow records every script
 * sent to the page.
 */
@RunWith(MobileTestRunner.class) @Config(shadows = PageShadow.class)
public class MobileTest {
  @Test public void phoneStartsEdgeToEdgeWithBothBridgesAndNoUpdates() {
    MainActivity activity = launch().get(); WebView web = web(activity);
    assertEquals("com.sytelor.cinema.mobile", activity.getPackageName());
    assertEquals("https://appassets.androidplatform.net/index.html?mobile=1", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("SytelorTV")); assertNotNull(shadowOf(web).getJavascriptInterface("SytelorMobile"));
    // The phone build has no update manager and reports the version from its own manifest.
    assertNull(field(activity, "updates")); assertFalse((Boolean) bridge(activity, "isStoreBuild")); assertEquals("1.2.2", bridge(activity, "getAppVersion"));
    assertFalse(field(activity, "storeBuild"));
  }

  @Test public void phoneBarFollowsTheControllerAndTurnsTheScreen() throws Exception {
    standIn(); MainActivity activity = launch().get();
    PlayerTest.open(activity, new JSONObject().put("items", new JSONArray().put(PlayerTest.item("k1", "live", PlayerTest.STREAM))));
    // The stream is fetched over the network, hence the long wait.
    assertTrue(await(30000, () -> "Titel k1".equals(((TextView) field(activity, "mobileTitle")).getText().toString())));
    assertEquals(View.VISIBLE, ((View) field(activity, "mobilePrevious")).getVisibility()); assertEquals(View.VISIBLE, ((View) field(activity, "mobileNext")).getVisibility());
    ((View) field(activity, "mobileNext")).performClick(); assertTrue(events("sytelor-live-step").get(0).contains("\"direction\":1"));
    PlayerView view = field(activity, "playerView"); LinearLayout bar = field(activity, "mobileControls");
    // The bar hides after the controller does, not at once, hence the wait.
    view.showController(); assertEquals(View.VISIBLE, bar.getVisibility()); view.hideController(); assertTrue(await(3000, () -> bar.getVisibility() != View.VISIBLE));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    // The qualifier sets the current orientation that the rotate button reads; each click turns to
    // the other one.
    RuntimeEnvironment.setQualifiers("+land"); ((View) field(activity, "mobileRotate")).performClick(); assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
    RuntimeEnvironment.setQualifiers("+port"); ((View) field(activity, "mobileRotate")).performClick(); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    PlayerTest.open(activity, new JSONObject().put("items", new JSONArray().put(PlayerTest.item("r1", "movie", PlayerTest.STREAM))));
    assertTrue(await(30000, () -> "Titel r1".equals(((TextView) field(activity, "mobileTitle")).getText().toString())));
    // Previous and next exist only for live items; a movie hides both.
    assertEquals(View.GONE, ((View) field(activity, "mobilePrevious")).getVisibility()); assertEquals(View.GONE, ((View) field(activity, "mobileNext")).getVisibility());
    ((LinearLayout) field(activity, "mobileControls")).getChildAt(0).performClick(); assertNull(field(activity, "player")); assertNull(field(activity, "mobileControls"));
    // Closing the player returns the screen to portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
    // The phone's back key closes the player too.
    PlayerTest.open(activity, new JSONObject().put("items", new JSONArray().put(PlayerTest.item("r1", "movie", PlayerTest.STREAM))));
    // A full press sends both the down and the up event.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertNull(field(activity, "player"));
  }
}
