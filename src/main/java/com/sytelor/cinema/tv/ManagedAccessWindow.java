/*
 * Represents a playback authorization window on the caller's clock, capped at thirty seconds, with
 * renewal due halfway through.
 */
package com.sytelor.cinema.tv;

final class ManagedAccessWindow {
    static final long DEFAULT_LIFETIME_MS = 30_000L;
    static final long MIN_RENEWAL_MS = 1L;

    final long requestedAt;
    final long expiresAt;
    final long renewAt;

    ManagedAccessWindow(long requestedAt, long validForMs) {
        if (requestedAt < 0 || validForMs <= 0) {
            throw new IllegalArgumentException("Invalid access window");
        }
        // E.g. validForMs 60000 gives a 30000 ms lifetime with renewAt at requestedAt + 15000,
        // while validForMs 1 puts renewAt equal to expiresAt.
        long lifetime = Math.min(DEFAULT_LIFETIME_MS, validForMs);
        this.requestedAt = requestedAt;
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        this.expiresAt = Math.addExact(requestedAt, lifetime);
        this.renewAt = requestedAt + Math.max(MIN_RENEWAL_MS, lifetime / 2);
    }

    boolean authorized(long elapsedRealtime) {
        return elapsedRealtime >= requestedAt && elapsedRealtime < expiresAt;
    }

    boolean needsRenewal(long elapsedRealtime) {
        return !authorized(elapsedRealtime) || elapsedRealtime >= renewAt;
    }
}
