/*
 * Robolectric tests of the TV self-update against the local HTTPS server from standIn, which
 * offers version 1.3.0 (10300) and serves build.dir's resources.ap_ as the APK. A check sends a
 * sytelor-update window event to the page and, when newer, shows "Update verfügbar". Accepting it
 * opens the unknown-sources settings. Its result triggers the download and an installer intent for
 * a content address.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The TV build's self-update against the stand-in of stubs/, which offers 1.3.0 (10300) over the installed 1.2.2. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = PageShadow.class)
public class UpdateTest {
  /**
   * standIn returns at once when port 443 already answers, so the server starts once per JVM.
   */
  @Before public void startStandIn() { standIn(); }

  @Test public void offerInstallsTheDownloadedApkAfterPermission() throws Exception {
    MainActivity activity = launch().get(); bridge(activity, "checkForUpdates");
    // The first event must report status available and the offered version name.
    assertTrue(await(20000, () -> dialog("Update verfügbar") != null)); assertTrue(events("sytelor-update").get(0).contains("\"status\":\"available\",\"versionName\":\"1.3.0\""));
    // Idling the main looper lets the click handler run.
    dialog("Update verfügbar").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
    // Only the settings request is expected first; the plain started list is emptied as well, so
    // the later peek waits for the installer.
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult(); shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction()); assertEquals("package:com.sytelor.cinema.tv", settings.intent.getDataString());
    // Granting the permission before delivering RESULT_OK lets the install go ahead.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // The download runs in the background, so await pumps until the installer starts.
    assertTrue(await(20000, () -> shadowOf(activity).peekNextStartedActivity() != null)); Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction()); assertEquals("application/vnd.android.package-archive", installer.getType());
    // The APK is handed over through the updates provider with a read grant.
    assertEquals("com.sytelor.cinema.tv.updates", installer.getData().getAuthority()); assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    File served = new File(System.getProperty("build.dir"), "resources.ap_"), loaded = new File(activity.getCacheDir(), "updates/sytelor-update.apk");
    // The cached download must match the served file byte for byte.
    assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(loaded.toPath()));
  }

  @Test public void offerWaitsWhilePlaybackIsOpen() {
    // The check that the start began answers only once the main looper runs, after playback opened.
    MainActivity activity = launch().get(); bridge(activity, "setPlaybackActive", true);
    // The event arrives, but while playback is active no dialog appears even 300 ms later.
    assertTrue(await(20000, () -> events("sytelor-update").size() > 0)); await(300, () -> false); assertNull(dialog("Update verfügbar"));
    // Ending playback shows the held offer at once, without further looper pumping.
    bridge(activity, "setPlaybackActive", false); assertNotNull(dialog("Update verfügbar"));
  }

  @Test public void sameVersionCodeIsCurrent() {
    // Installed versionCode 10300 equals the offered one, so the check must report current and
    // show no dialog.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.sytelor.cinema.tv").setLongVersionCode(10300);
    MainActivity activity = launch().get(); bridge(activity, "checkForUpdates");
    assertTrue(await(20000, () -> events("sytelor-update").size() > 0)); assertTrue(events("sytelor-update").get(0).contains("\"status\":\"current\""));
    await(300, () -> false); assertNull(dialog("Update verfügbar"));
  }
}
