/*
 * Robolectric tests that drive MainActivity through its SytelorTV bridge to check how a playback
 * queue starts. Before each test, standIn makes sure a local HTTPS server answers on port 443, and
 * that server refuses every access check with 402. Against it, the tests expect the following: the
 * demo queue plays without an account, refused or malformed queues raise the "Wiedergabe nicht
 * gestartet" dialog, and a newer queue, back or the end of playback cancels a pending check. They
 * also check that managed playlists end on the error panel and that openPayment only launches
 * https Stripe links.
 */
package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Queue start with the portal's access check, managed playlists and payment links, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = PageShadow.class)
public class QueueTest {
  /**
   * Flagged demo with one item; its ref "demo" becomes the media item id checked later.
   */
  static final String DEMO = "{\"demo\":true,\"items\":[{\"url\":\"https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8\",\"name\":\"Demo\",\"ref\":\"demo\"}]}";
  /**
   * "HV2-" plus 43 characters, 47 in all; it serves as the well-formed token, while "HV2-kurz"
   * serves as a short one.
   */
  static final String TOKEN = "HV2-" + "a".repeat(43);
  /**
   * Builds a one-item queue for account a1 with the given token and address; the ref is always r1.
   */
  static String queue(String token, String url) { return "{\"accountId\":\"a1\",\"accountToken\":\"" + token + "\",\"items\":[{\"url\":\"" + url + "\",\"name\":\"Eins\",\"ref\":\"r1\"}]}"; }
  /**
   * Reads the private player field by reflection; a missing player counts as not ready.
   */
  static boolean ready(MainActivity activity) { ExoPlayer player = field(activity, "player"); return player != null && player.getPlaybackState() == Player.STATE_READY; }

  @Before public void startStandIn() { standIn(); }

  @Test public void demoPlaysWithoutAccount() {
    MainActivity activity = launch().get(); bridge(activity, "playQueue", DEMO);
    // The limit is 30 s of real time because the demo stream is fetched from the local server; the
    // WebView must be hidden while playing.
    assertTrue(await(30000, () -> ready(activity))); assertEquals(View.GONE, web(activity).getVisibility()); assertNull(dialog("Wiedergabe nicht gestartet"));
  }

  @Test public void refusedOrMalformedQueuesShowTheDialog() {
    // Four inputs: a refused well-formed token, a short token, an ftp address, and an empty item
    // list without accountId.
    MainActivity activity = launch().get();
    // The portal's licence check refuses the well-formed token; the others never reach it.
    for (String refused : new String[]{queue(TOKEN, "https://cdn.example/eins.m3u8"), queue("HV2-kurz", "https://cdn.example/eins.m3u8"), queue(TOKEN, "ftp://cdn.example/eins"), "{\"accountToken\":\"" + TOKEN + "\",\"items\":[]}"}) {
      bridge(activity, "playQueue", refused);
      // A failed start must leave no player behind.
      assertTrue(refused, await(20000, () -> dialog("Wiedergabe nicht gestartet") != null)); assertNull(field(activity, "player"));
      // Dismissing here keeps the next pass from finding this dialog instead of a new one.
      dialog("Wiedergabe nicht gestartet").dismiss();
    }
  }

  @Test public void aNewerOpenBackOrEndOfPlaybackCancelsOneStillChecked() throws Exception {
    // The first queue's check is still pending when DEMO opens, so only the demo may reach
    // playback.
    MainActivity activity = launch().get(); bridge(activity, "playQueue", queue(TOKEN, "https://cdn.example/eins.m3u8")); bridge(activity, "playQueue", DEMO);
    assertTrue(await(30000, () -> ready(activity))); assertEquals("demo", ((ExoPlayer) field(activity, "player")).getCurrentMediaItem().mediaId);
    // Back must close and drop the player.
    activity.onBackPressed(); assertNull(field(activity, "player"));
    // A check pending when back is pressed is cancelled.
    bridge(activity, "playQueue", queue(TOKEN, "https://cdn.example/eins.m3u8")); activity.onBackPressed();
    // Ending playback through the bridge also cancels a pending check.
    bridge(activity, "playQueue", queue(TOKEN, "https://cdn.example/eins.m3u8")); bridge(activity, "setPlaybackActive", false);
    // The portal answers at once here; what it refused must not reach the user once cancelled.
    Thread.sleep(1000); await(500, () -> false); assertNull(dialog("Wiedergabe nicht gestartet")); assertFalse(field(activity, "nativeOpening"));
  }

  @Test public void managedPlaylistStopsOnTheOriginsDenial() throws Exception {
    MainActivity activity = launch().get();
    // Calls openPlayer directly, bypassing the bridge, with an address of the managed form: https,
    // media-origin.example, under /playlist/.
    call(activity, "openPlayer", new JSONObject(queue(TOKEN, "https://media-origin.example/playlist/eins.m3u8")), false);
    // The origin's refusal shows the error panel rather than the dialog.
    assertTrue(await(20000, () -> field(activity, "errorPanel") != null));
    assertTrue(((TextView) field(activity, "errorText")).getText().toString().contains("kostenlose Player-Laufzeit ist abgelaufen"));
  }

  @Test public void resolverPassesOtherAddressesAndRefusesAfterClose() throws Exception {
    // An unmanaged address comes back as the very same DataSpec.
    ManagedPlaylistPlayback access = new ManagedPlaylistPlayback(TOKEN, "a1"); DataSpec other = new DataSpec(Uri.parse("https://cdn.example/eins.m3u8"));
    assertSame(other, access.resolveDataSpec(other)); access.close();
    // After close, even a managed address fails at once with 403, without asking the server.
    try { access.resolveDataSpec(new DataSpec(Uri.parse("https://media-origin.example/playlist/eins.m3u8"))); fail(); }
    catch (ManagedPlaylistPlayback.AccessException closed) { assertEquals(403, closed.status); }
  }

  @Test public void paymentOpensOnlyStripeHttpsOutsideStoreBuilds() throws Exception {
    MainActivity activity = launch().get();
    // Refused in turn: plain http, a non-Stripe host and a javascript link.
    for (String refused : new String[]{"http://checkout.stripe.com/c/pay", "https://stripe.example/c/pay", "javascript:alert(1)"}) bridge(activity, "openPayment", refused);
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge(activity, "openPayment", "https://checkout.stripe.com/c/pay/cs_1");
    Intent browser = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, browser.getAction()); assertEquals("checkout.stripe.com", browser.getData().getHost());
    // With checkActivities(true), Robolectric throws when no activity can handle the intent, so
    // the app falls back to the "Zahlung auf dem Handy öffnen" dialog.
    shadowOf(activity.getApplication()).checkActivities(true); bridge(activity, "openPayment", "https://billing.stripe.com/p/session");
    assertNotNull(dialog("Zahlung auf dem Handy öffnen"));
    // In a store build, even a valid link must start nothing; activity checks are switched off
    // again, so the empty result is due to storeBuild.
    setField(activity, "storeBuild", true);
    shadowOf(activity.getApplication()).checkActivities(false); bridge(activity, "openPayment", "https://checkout.stripe.com/c/pay/cs_1");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
