/*
 * Runs a check at once when the app enters the foreground, then every 30 seconds for as long as it
 * stays there. Network availability schedules a recovery 1.5 seconds later, and repeated events
 * collapse into one. Leaving the foreground cancels both pending runnables. Each runnable is kept
 * as a single instance so that removeCallbacks can find and remove it.
 */
package com.torsanex.app.update;

final class ForegroundUpdatePoller {
    interface Scheduler {
        void postDelayed(Runnable runnable, long delayMillis);
        void removeCallbacks(Runnable runnable);
    }

    private final Scheduler scheduler;
    private final Runnable check;
    private final Runnable recovery;
    /**
     * Method references are stored once, since each evaluation of this::tick creates a new object
     * that removeCallbacks would not match.
     */
    private final Runnable tick = this::tick;
    private final Runnable networkTick = this::recover;
    private boolean foreground;

    ForegroundUpdatePoller(Scheduler scheduler, Runnable check, Runnable recovery) {
        this.scheduler = scheduler;
        this.check = check;
        this.recovery = recovery;
    }

    void setForeground(boolean value) {
        // A repeated value returns early so an existing 30-second schedule is not restarted.
        if (foreground == value) return;
        foreground = value;
        scheduler.removeCallbacks(tick);
        scheduler.removeCallbacks(networkTick);
        if (value) scheduler.postDelayed(tick, 0L);
    }

    void onNetworkAvailable() {
        if (!foreground) return;
        scheduler.removeCallbacks(networkTick);
        scheduler.postDelayed(networkTick, 1_500L);
    }

    private void tick() {
        if (!foreground) return;
        check.run();
        // Foreground is checked again because the check may have changed it while it ran.
        if (foreground) scheduler.postDelayed(tick, 30_000L);
    }

    private void recover() {
        if (foreground) recovery.run();
    }
}
