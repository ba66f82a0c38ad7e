package com.torsanex.app.diagnostics;

/** Process-local spacing for repeated diagnostic uploads. */
final class UploadCadence {
    private static final long MINIMUM_MS = 30_000L;

    private boolean attempted;
    private long lastAttempt;

    /** Accepts at most one upload in the minimum interval. */
    boolean acquire(long now) {
        // With lastAttempt = 100_000, now = 120_000 is refused and 130_000 is accepted.
        if (attempted && now >= lastAttempt && now - lastAttempt < MINIMUM_MS) {
            return false;
        }
        lastAttempt = now;
        attempted = true;
        return true;
    }
}
