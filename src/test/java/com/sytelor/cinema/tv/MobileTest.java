package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(MobileTestRunner.class) @Config(shadows = PageShadow.class)
public class MobileTest {
  @Test public void phoneStartsEdgeToEdgeWithBothBridgesAndNoUpdates() {
    MainActivity activity = launch().get(); WebView web = web(activity);
    assertEquals("com.sytelor.cinema.mobile", activity.getPackageName());
    assertEquals("https://appassets.androidplatform.net/index.html?mobile=1", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("SytelorTV")); assertNotNull(shadowOf(web).getJavascriptInterface("SytelorMobile"));
    assertNull(field(activity, "updates")); assertFalse((Boolean) bridge(activity, "isStoreBuild")); assertEquals("1.2.2", bridge(activity, "getAppVersion"));
    assertFalse(field(activity, "storeBuild"));
  }
}
