package com.sytelor.cinema.tv;

import static com.sytelor.cinema.tv.Support.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The native player as playQueue opens it once access is confirmed (the licence check itself always refuses here). */
@RunWith(RobolectricTestRunner.class) @Config(shadows = PageShadow.class)
public class PlayerTest {
  /**
   * The tests need network access to reach this stream.
   */
  static final String STREAM = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8";

  static JSONObject item(String ref, String kind, String url) throws Exception { return new JSONObject().put("ref", ref).put("name", "Titel " + ref).put("kind", kind).put("url", url); }
  static void open(MainActivity activity, JSONObject queue) throws Exception { call(activity, "openPlayer", queue.put("accountId", "a1"), false); }
  static ExoPlayer player(MainActivity activity) { return field(activity, "player"); }
  static boolean state(MainActivity activity, int state) { return player(activity) != null && player(activity).getPlaybackState() == state; }
  /**
   * A repeat count above 0 marks a key that is being held.
   */
  static void key(MainActivity activity, int code, int repeat) { activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)); }
  static void press(MainActivity activity, int code) { key(activity, code, 0); activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); }

  @Before public void startStandIn() { standIn(); }

  @Test public void sessionPlaysKeepsProgressAndCloses() throws Exception {
    ActivityController<MainActivity> controller = launch(); MainActivity activity = controller.get();
    // startIndex 1 with startPosition 4.5 s should land on r1 at 4500 ms or later.
    open(activity, new JSONObject().put("items", new JSONArray().put(item("r0", "movie", STREAM)).put(item("r1", "movie", STREAM))).put("startIndex", 1).put("startPosition", 4.5));
    assertTrue(await(30000, () -> state(activity, Player.STATE_READY))); ExoPlayer player = player(activity);
    assertEquals(1, player.getCurrentMediaItemIndex()); assertTrue(player.getCurrentPosition() >= 4500); assertNotNull(field(activity, "playerView")); assertEquals(View.GONE, web(activity).getVisibility());
    // Progress is stored under "account|ref", here "a1|r1".
    JSONObject saved = new JSONObject(activity.getPreferences(Context.MODE_PRIVATE).getString("progress", "{}")).getJSONObject("a1|r1").getJSONObject("entry");
    assertEquals(4.5, saved.getDouble("position"), 0.5); assertEquals(12, saved.getDouble("duration"), 0.5); assertTrue(events("sytelor-native-progress").get(0).contains("\"ref\":\"r1\""));
    press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); assertFalse(player.getPlayWhenReady()); press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); assertTrue(player.getPlayWhenReady());
    // Rewinding from about 4.5 s lands under 1 s; fast-forwarding then lands near 10 s, within 1
    // s.
    press(activity, KeyEvent.KEYCODE_MEDIA_REWIND); assertTrue(player.getCurrentPosition() < 1000);
    press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); assertEquals(10000, player.getCurrentPosition(), 1000);
    // Pausing the activity stops playback, and resuming restarts it.
    controller.pause(); assertFalse(player.getPlayWhenReady()); controller.resume(); assertTrue(player.getPlayWhenReady());
    // Back closes the player, shows the page again and sends exactly one closed event.
    activity.onBackPressed(); assertNull(player(activity)); assertEquals(View.VISIBLE, web(activity).getVisibility()); assertEquals(1, events("sytelor-native-closed").size());
  }

  @Test public void errorPanelRetriesAtTheSamePlaceAndLeaves() throws Exception {
    MainActivity activity = launch().get();
    // The address does not exist, so loading fails with HTTP 404; 7 s is where a retry must
    // restart.
    open(activity, new JSONObject().put("items", new JSONArray().put(item("r0", "movie", "https://test-streams.mux.dev/fehlt.m3u8"))).put("startPosition", 7));
    assertTrue(await(20000, () -> field(activity, "errorPanel") != null)); assertTrue(((TextView) field(activity, "errorText")).getText().toString().contains("HTTP 404"));
    ExoPlayer failed = player(activity); LinearLayout panel = field(activity, "errorPanel");
    // Child 1 retries with a new player at the same item and 7000 ms; child 2 leaves the player.
    panel.getChildAt(1).performClick(); assertNotSame(failed, player(activity)); assertNull(field(activity, "errorPanel"));
    assertEquals(0, player(activity).getCurrentMediaItemIndex()); assertEquals(7000, player(activity).getCurrentPosition());
    assertTrue(await(20000, () -> field(activity, "errorPanel") != null)); ((LinearLayout) field(activity, "errorPanel")).getChildAt(2).performClick();
    assertNull(player(activity)); assertEquals(View.VISIBLE, web(activity).getVisibility());
  }

  @Test public void liveKeysZapThroughThePage() throws Exception {
    MainActivity activity = launch().get();
    open(activity, new JSONObject().put("items", new JSONArray().put(item("k1", "live", STREAM)).put(item("k2", "live", STREAM))).put("autoplay", false));
    assertTrue(await(30000, () -> state(activity, Player.STATE_READY)));
    // Two downs, the second with repeat 1, and one up produce a single step, and the up is
    // consumed.
    key(activity, KeyEvent.KEYCODE_DPAD_UP, 0); key(activity, KeyEvent.KEYCODE_DPAD_UP, 1); assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
    assertEquals(1, events("sytelor-live-step").size()); JSONObject step = detail(events("sytelor-live-step").get(0));
    assertEquals("k1", step.getString("ref")); assertEquals(1, step.getInt("direction"));
    // While the page has not answered, the next key sends nothing; its cancel lets the next step go out.
    press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN); assertEquals(1, events("sytelor-live-step").size());
    // Cancelling with the pending request's id unblocks the next step.
    bridge(activity, "cancelLiveChannel", step.getInt("requestId")); press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
    assertEquals(2, events("sytelor-live-step").size()); int latest = detail(events("sytelor-live-step").get(1)).getInt("requestId");
    ExoPlayer before = player(activity);
    // An outdated requestId is ignored.
    bridge(activity, "changeLiveChannel", new JSONObject().put("requestId", latest - 1).put("currentRef", "k1").put("item", item("k2", "live", STREAM)).toString());
    // A matching id with a non-live item is ignored too, so the player stays the same.
    bridge(activity, "changeLiveChannel", new JSONObject().put("requestId", latest).put("currentRef", "k1").put("item", item("k2", "movie", STREAM)).toString());
    assertSame(before, player(activity));
    bridge(activity, "changeLiveChannel", new JSONObject().put("requestId", latest).put("currentRef", "k1").put("item", item("k2", "live", STREAM)).toString());
    assertNotSame(before, player(activity)); assertEquals("k2", player(activity).getCurrentMediaItem().mediaId);
    assertTrue(((TextView) field(activity, "liveChannelLabel")).getText().toString().startsWith("Titel k2")); assertTrue(events("sytelor-live-changed").get(0).contains("\"ref\":\"k2\""));
    assertTrue(await(30000, () -> state(activity, Player.STATE_READY)));
  }
  @Test public void pendingProgressIsHandedOverPerAccount() throws Exception {
    MainActivity activity = launch().get();
    // The same ref is recorded for two owners, giving "b2|r1" and "a1|r1".
    for (String owner : new String[]{"b2", "a1"}) { setField(activity, "progressOwner", owner); record(activity, media("r1", "movie"), 60000, 600000, false); }
    JSONArray mine = new JSONArray((String) bridge(activity, "getPendingProgress", "a1")); assertEquals(1, mine.length());
    long updatedAt = mine.getJSONObject(0).getLong("updatedAt"); assertEquals(60.0, mine.getJSONObject(0).getDouble("position"), 0.01);
    // An ack older than the stored entry keeps it; one not older removes it, and only for that account.
    bridge(activity, "ackProgress", "a1", "r1", updatedAt - 1); assertEquals(1, new JSONArray((String) bridge(activity, "getPendingProgress", "a1")).length());
    bridge(activity, "ackProgress", "a1", "r1", updatedAt); assertEquals(0, new JSONArray((String) bridge(activity, "getPendingProgress", "a1")).length());
    assertEquals(1, new JSONArray((String) bridge(activity, "getPendingProgress", "b2")).length());
    // After the ack only "b2|r1" remains. 250 new records make 251 entries, and the cap of 250
    // drops the oldest, "b2|r1", while "a1|m0" stays.
    for (int index = 0; index < 250; index++) record(activity, media("m" + index, "movie"), 1000, 600000, false);
    JSONObject pending = new JSONObject(activity.getPreferences(Context.MODE_PRIVATE).getString("progress", "{}"));
    assertEquals(250, pending.length()); assertFalse(pending.has("b2|r1")); assertTrue(pending.has("a1|m0"));
  }

  @Test public void recordCompletesWithinTheLastTenSecondsAndKeepsLiveAtZero() throws Exception {
    MainActivity activity = launch().get(); setField(activity, "progressOwner", "a1");
    // 3,600,000 − 3,591,000 leaves 9 s, which counts as completed; 3,589,000 leaves 11 s, which
    // does not. A live item stores 0 and 0 and is never completed, even when passed true.
    record(activity, media("r1", "movie"), 3591000, 3600000, false); record(activity, media("r2", "movie"), 3589000, 3600000, false); record(activity, media("k1", "live"), 50000, 90000, true);
    JSONObject pending = new JSONObject(activity.getPreferences(Context.MODE_PRIVATE).getString("progress", "{}"));
    assertTrue(pending.getJSONObject("a1|r1").getJSONObject("entry").getBoolean("completed")); assertFalse(pending.getJSONObject("a1|r2").getJSONObject("entry").getBoolean("completed"));
    JSONObject live = pending.getJSONObject("a1|k1").getJSONObject("entry"); assertFalse(live.getBoolean("completed")); assertEquals(0, live.getDouble("position"), 0); assertEquals(0, live.getDouble("duration"), 0);
  }
  static MediaItem media(String ref, String kind) throws Exception {
    // record reads the item's details from this JSON in the "progress" extra.
    Bundle extras = new Bundle(); extras.putString("progress", new JSONObject().put("ref", ref).put("name", "Titel " + ref).put("kind", kind).toString());
    return new MediaItem.Builder().setMediaId(ref).setUri(STREAM).setMediaMetadata(new MediaMetadata.Builder().setTitle("Titel " + ref).setExtras(extras).build()).build();
  }
  static void record(MainActivity activity, MediaItem item, long position, long duration, boolean completed) { call(activity, "record", item, position, duration, completed); }
  /**
   * The slice runs from after "detail:" (7 characters) to the last "}))" of the dispatched script.
   */
  private static JSONObject detail(String script) throws Exception { return new JSONObject(script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}))"))); }
}
