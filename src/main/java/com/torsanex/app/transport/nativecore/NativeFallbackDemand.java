/*
 * Turns a stream of AWG health results into a sticky demand flag. A failure opens a 120 s window,
 * a later failure at least 5 s into it sets required, and only a healthy result clears it. For
 * example, failures at 1000, 3000 and 7000 ms set it on the third, a 6000 ms span.
 */
package com.torsanex.app.transport.nativecore;

/** Separates a single AWG false-negative from sustained proxy demand. */
final class NativeFallbackDemand {
    private static final long CONFIRMATION_MS = 120_000L;
    private static final long MINIMUM_FAILURE_SPAN_MS = 5_000L;
    private long firstFailure = -1L;
    private boolean required;

    /** @param elapsedMs monotonic time in milliseconds. */
    synchronized void record(boolean healthy, long elapsedMs) {
        if (elapsedMs < 0L) throw new IllegalArgumentException("monotonic time required");
        if (healthy) {
            firstFailure = -1L;
            required = false;
            return;
        }
        // A first failure, a clock that went backwards or a gap over 120 s restarts the window
        // without clearing required.
        if (firstFailure < 0L || elapsedMs < firstFailure
                || elapsedMs - firstFailure > CONFIRMATION_MS) {
            firstFailure = elapsedMs;
        } else if (elapsedMs - firstFailure >= MINIMUM_FAILURE_SPAN_MS) {
            required = true;
        }
    }

    synchronized boolean required() { return required; }
}
