/*
 * Bounds a lease by two deadlines: its wall-clock expiry, and the same lifetime counted on the
 * elapsed clock from acceptance. The remaining time is the smaller of the two. Window computes
 * both deadlines. Renewal swaps in a new Window only under the lock, while reads go through the
 * volatile field without it.
 */
package com.torsanex.app.transport.nativecore;

/** Lease validity tracked against both a wall-clock and an elapsed-time deadline. */
final class NativeLeaseLifetime {
    private static final long MAX_LEASE_MS = 24L * 60L * 60L * 1000L;
    private volatile Window window;

    NativeLeaseLifetime(long expiresAtSeconds, long accepted, long acceptedElapsed) {
        window = new Window(expiresAtSeconds, accepted, acceptedElapsed);
    }

    /** Extends only while the previous exact window still has life under the same clocks. */
    synchronized boolean renew(long expiresAtSeconds, long acceptedWall, long acceptedElapsed) {
        return renewCommitted(expiresAtSeconds, acceptedWall, acceptedElapsed,
                acceptedWall, acceptedElapsed);
    }

    /** Extends from a committed wall/elapsed timestamp pair. */
    synchronized boolean renewCommitted(long expiresAtSeconds, long committedWall,
                                        long committedElapsed, long wall, long elapsed) {
        if (committedWall > wall || committedElapsed > elapsed) return false;
        // The new Window is built before any check, so a rejected expiry or lifetime throws
        // IllegalArgumentException rather than returning false.
        Window next = new Window(expiresAtSeconds, committedWall, committedElapsed);
        Window old = window;
        // The old window must still be alive at the committed instant, the new one alive now, and
        // both deadlines must move strictly later. renew passes the same pair twice, so its
        // committed instant is the current one.
        if (old.remainingMillis(committedWall, committedElapsed) <= 0
                || next.remainingMillis(wall, elapsed) <= 0
                || next.expiresAtWallMillis <= old.expiresAtWallMillis
                || next.deadlineElapsedMillis <= old.deadlineElapsedMillis) return false;
        window = next;
        return true;
    }

    boolean isValid(long wall, long elapsed) { return remainingMillis(wall, elapsed) > 0; }

    long remainingMillis(long wall, long elapsed) {
        return window.remainingMillis(wall, elapsed);
    }

    private static final class Window {
        private final long expiresAtWallMillis;
        private final long acceptedElapsedMillis;
        private final long deadlineElapsedMillis;

        Window(long expiresAtSeconds, long accepted, long acceptedElapsed) {
            // The upper bound keeps the seconds-to-milliseconds multiplication from overflowing.
            if (expiresAtSeconds <= 0
                    || expiresAtSeconds > Long.MAX_VALUE / 1000L
                    || accepted <= 0
                    || acceptedElapsed < 0) {
                throw new IllegalArgumentException("lease clock rejected");
            }
            // Example: expiresAtSeconds 1000 and accepted 400000 give a 1000000 ms expiry and a
            // 600000 ms lifetime; with acceptedElapsed 50 the elapsed deadline is 600050.
            expiresAtWallMillis = expiresAtSeconds * 1000L;
            long lifetime = expiresAtWallMillis - accepted;
            if (lifetime <= 0 || lifetime > MAX_LEASE_MS) {
                throw new IllegalArgumentException("lease lifetime rejected");
            }
            if (acceptedElapsed > Long.MAX_VALUE - lifetime) {
                throw new IllegalArgumentException("lease deadline rejected");
            }
            acceptedElapsedMillis = acceptedElapsed;
            deadlineElapsedMillis = acceptedElapsed + lifetime;
        }

        long remainingMillis(long wall, long elapsed) {
            // An elapsed value before acceptance, as after a clock reset, counts as expired. With
            // the example above, wall 900000 and elapsed 300050 leave min(100000, 300000) = 100000
            // ms.
            if (wall <= 0 || elapsed < acceptedElapsedMillis
                    || wall >= expiresAtWallMillis || elapsed >= deadlineElapsedMillis) return 0L;
            return Math.min(expiresAtWallMillis - wall, deadlineElapsedMillis - elapsed);
        }
    }
}
