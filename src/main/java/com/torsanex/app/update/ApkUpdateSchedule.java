/*
 * Decides whether an automatic update check is due from the last check time, consecutive failures
 * and network recovery.
 */
package com.torsanex.app.update;

final class ApkUpdateSchedule {
    static final long SUCCESS_INTERVAL_SECONDS = 300L;
    static final long NETWORK_RECOVERY_COOLDOWN_SECONDS = 15L;

    private ApkUpdateSchedule() {
    }

    static boolean due(
            long now,
            long lastCheckSeconds,
            int consecutiveFailures,
            boolean networkRecovered
    ) {
        if (lastCheckSeconds <= 0L || now < lastCheckSeconds) return true;
        long requiredInterval = SUCCESS_INTERVAL_SECONDS;
        if (consecutiveFailures > 0) {
            // Failures 1 to 4 give 30, 60, 120 and 240 seconds; 5 gives 480, capped at 300.
            // Network recovery uses 15.
            requiredInterval = networkRecovered
                    ? NETWORK_RECOVERY_COOLDOWN_SECONDS
                    : Math.min(SUCCESS_INTERVAL_SECONDS,
                    30L << Math.min(consecutiveFailures - 1, 4));
        }
        return now - lastCheckSeconds >= requiredInterval;
    }
}
