/*
 * One Robolectric launch test without the local server. It expects the WebView to load the bundled
 * index.html with tv=1 from appassets.androidplatform.net. It also expects only the SytelorTV
 * bridge, never SytelorMobile, a fullscreen window, an update helper already created, and version
 * 1.2.2 reported to the page.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(shadows = PageShadow.class)
public class StartTest {
  @Test public void tvStartsFullscreenOnTheLibraryPageWithUpdates() {
    MainActivity activity = launch().get(); WebView web = web(activity);
    assertEquals("https://appassets.androidplatform.net/index.html?tv=1", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("SytelorTV")); assertNull(shadowOf(web).getJavascriptInterface("SytelorMobile"));
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    assertNotNull(field(activity, "updates")); assertEquals("1.2.2", bridge(activity, "getAppVersion"));
  }
}
