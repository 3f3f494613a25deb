/*
 * Tracks recovery for the current media item: the last known position, how many automatic retries
 * were spent, at most two, and whether compatibility mode is on, which survives item changes.
 */
package com.sytelor.cinema.tv;

final class PlayerRecoveryState {
    private static final int MAX_AUTOMATIC_ATTEMPTS = 2;

    private String item = "";
    private long lastPosition = 0L;
    private int attempts;
    private boolean compatibility;

    void reset() {
        item = "";
        lastPosition = 0L;
        attempts = 0;
        compatibility = false;
    }

    void beginItem(String mediaUrl) {
        if (!item.equals(mediaUrl)) {
            item = mediaUrl;
            lastPosition = 0L;
            attempts = 0;
        }
    }

    void rememberPosition(long position) {
        if (position >= 0) lastPosition = position;
    }

    long resumePosition(long playerPosition) {
        return playerPosition > 0 ? playerPosition : lastPosition;
    }

    boolean compatibilityMode() {
        return compatibility;
    }

    /**
     * E.g. on a fresh item an unforced call succeeds and turns compatibility on; the next unforced
     * call fails, a forced one succeeds with attempts at 2, then every call fails.
     */
    boolean tryAutomaticRecovery(boolean force) {
        if (attempts >= MAX_AUTOMATIC_ATTEMPTS || !force && compatibility) return false;
        attempts++;
        compatibility = true;
        return true;
    }

    void retryManually() {
        attempts = 0;
        compatibility = true;
    }
}
