package com.sytelor.cinema.tv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app sends to the page, where Robolectric's WebView keeps only the last. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  /**
   * This list is static, so it collects scripts from every WebView, and this class never empties
   * it.
   */
  static final List<String> scripts = new CopyOnWriteArrayList<>();

  /**
   * The super call keeps Robolectric's last-script record and its callback, which other tests
   * read.
   */
  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
}
