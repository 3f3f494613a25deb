/*
 * Plain JUnit tests, without Robolectric, of three rule classes: PlayerRecoveryState counting
 * automatic retries per item, ManagedAccessWindow timing access and renewal from a start and a
 * lifetime, and the address matcher ManagedPlaylistPlayback.managed.
 */
package com.sytelor.cinema.tv;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the player jobs rest on: automatic recovery, access windows and which addresses are managed. */
public class RulesTest {
  @Test public void recoveryAllowsTwoAttemptsAndKeepsCompatibility() {
    PlayerRecoveryState recovery = new PlayerRecoveryState(); recovery.beginItem("a");
    // The first unforced attempt succeeds and switches compatibility mode on.
    assertTrue(recovery.tryAutomaticRecovery(false)); assertTrue(recovery.compatibilityMode());
    // Once in compatibility mode only a forced attempt (another decoder exists) goes on, and two is the limit.
    assertFalse(recovery.tryAutomaticRecovery(false)); assertTrue(recovery.tryAutomaticRecovery(true)); assertFalse(recovery.tryAutomaticRecovery(true));
    // Compatibility mode outlives beginItem, but the new item gets a fresh count.
    recovery.beginItem("b"); assertTrue(recovery.compatibilityMode()); assertTrue(recovery.tryAutomaticRecovery(true));
    // retryManually restores the allowance: two more forced attempts pass, and the third fails.
    recovery.retryManually(); assertTrue(recovery.tryAutomaticRecovery(true)); assertTrue(recovery.tryAutomaticRecovery(true)); assertFalse(recovery.tryAutomaticRecovery(true));
    // The negative position is ignored, so 42000 stays; a nonzero argument such as 5000 is
    // returned instead of it.
    recovery.rememberPosition(42000); recovery.rememberPosition(-1); assertEquals(42000, recovery.resumePosition(0)); assertEquals(5000, recovery.resumePosition(5000));
    // beginItem forgets the remembered position, and reset clears compatibility mode.
    recovery.beginItem("c"); assertEquals(0, recovery.resumePosition(0)); recovery.reset(); assertFalse(recovery.compatibilityMode());
  }

  @Test public void accessWindowIsCappedAndRenewsAtHalf() {
    // Start 1000, lifetime 60000: access runs from 1000 to 30999, capped at 30000 ms, and renewal
    // is due from 16000, halfway, or before the start.
    ManagedAccessWindow window = new ManagedAccessWindow(1000, 60000);
    assertFalse(window.authorized(999)); assertTrue(window.authorized(1000)); assertTrue(window.authorized(30999)); assertFalse(window.authorized(31000));
    assertTrue(window.needsRenewal(999)); assertFalse(window.needsRenewal(15999)); assertTrue(window.needsRenewal(16000)); assertTrue(window.needsRenewal(31000));
    // A 1 ms lifetime still puts renewal one millisecond after the start, not at it.
    assertEquals(1001, new ManagedAccessWindow(1000, 1).renewAt);
    // A negative start or a zero lifetime is rejected.
    for (long[] invalid : new long[][]{{-1, 1000}, {0, 0}}) {
      try { new ManagedAccessWindow(invalid[0], invalid[1]); fail(); } catch (IllegalArgumentException expected) {}
    }
  }

  @Test public void onlyTheOriginsPlaylistsAreManaged() {
    assertTrue(ManagedPlaylistPlayback.managed("https://media-origin.example/playlist/eins"));
    // The default port written out counts the same as none.
    assertTrue(ManagedPlaylistPlayback.managed("https://media-origin.example:443/playlist/eins"));
    // Rejected: http, another host, another port, user info, query, fragment, a path outside
    // /playlist/ and a space in the path.
    for (String other : new String[]{"http://media-origin.example/playlist/eins", "https://cdn.example/playlist/eins", "https://media-origin.example:8443/playlist/eins",
        "https://nutzer@media-origin.example/playlist/eins", "https://media-origin.example/playlist/eins?token=1", "https://media-origin.example/playlist/eins#a",
        "https://media-origin.example/video/eins", "https://media-origin.example/playlist/ eins"}) assertFalse(other, ManagedPlaylistPlayback.managed(other));
  }
}
