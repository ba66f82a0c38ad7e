/*
 * Tracks whether a tunnel session should exist and what it is doing. The inputs are desire,
 * network and destruction flags, a pending start token and an active session token. Callers take a
 * token from beginStart, report it through startCompleted, then report on the active token through
 * failed, healthy and stopCompleted. phase is derived from these fields, not stored. Each change
 * of desire, network or destruction bumps generation, and a start begun under an older generation
 * counts as stale. Failures push retryAt out with exponential backoff.
 */
package com.torsanex.app.transport.nativecore;

public final class NativeSessionState {
    public enum Phase {
        IDLE,
        WAITING,
        STARTING,
        TRANSPORT_READY,
        STOPPING,
        DESTROYED
    }

    private boolean desired;
    private boolean networkAvailable;
    private boolean destroyed;
    private boolean stopRequired;
    private long generation;
    private long sequence;
    private long pending;
    private long pendingGeneration;
    private long active;
    private long retryAt;
    private long readyAt;
    private int failures;

    public synchronized void setDesired(boolean value) {
        if (destroyed) return;
        if (desired != value) {
            desired = value;
            generation++;
            // Turning desire off while a session is active marks that session for stopping.
            if (active != 0 && !value) stopRequired = true;
        }
    }

    public synchronized void networkChanged(boolean value) {
        if (destroyed) return;
        networkAvailable = value;
        generation++;
        // Any network report, even an unchanged value, invalidates in-flight starts and forces an
        // active session to stop.
        if (active != 0) stopRequired = true;
    }

    /** Returns a unique start token, or zero if starting is not allowed. */
    public synchronized long beginStart(long monotonicMillis) {
        if (monotonicMillis < 0L) throw new IllegalArgumentException("Invalid monotonic time");
        // Zero is returned while a start is pending, a session is active, the backoff has not
        // elapsed, or the token space is exhausted.
        if (destroyed || !desired || !networkAvailable || pending != 0L
                || active != 0L || monotonicMillis < retryAt
                || sequence == Long.MAX_VALUE) return 0L;
        // Tokens are positive and strictly increasing, so zero can mean "none" in every field.
        pending = ++sequence;
        pendingGeneration = generation;
        return pending;
    }

    /** Completes the pending start; a token that does not match it is rejected. */
    public synchronized boolean startCompleted(
            long token, boolean nativeSessionCreated, long monotonicMillis) {
        if (monotonicMillis < 0L) throw new IllegalArgumentException("Invalid monotonic time");
        if (token <= 0L || token != pending) throw new IllegalStateException("No matching start");
        pending = 0L;
        // A start is stale if the generation moved since beginStart, for example because the
        // network flapped mid-start. A created session is still recorded as active, but it is
        // flagged for stopping and false is returned.
        boolean acceptedGeneration = !destroyed && desired
                && networkAvailable && pendingGeneration == generation;
        if (nativeSessionCreated) {
            active = token;
            readyAt = monotonicMillis;
            stopRequired = !acceptedGeneration;
            return acceptedGeneration;
        }
        // A failed creation counts toward backoff only if the start was still wanted.
        if (acceptedGeneration) fail(monotonicMillis);
        return false;
    }

    public synchronized void failed(long token, long monotonicMillis) {
        if (monotonicMillis < 0L) throw new IllegalArgumentException("Invalid monotonic time");
        if (token <= 0L || token != active) return;
        // Only the first failure report for a session counts toward backoff. Later reports find
        // stopRequired already set.
        if (!stopRequired) {
            stopRequired = true;
            if (desired && !destroyed) fail(monotonicMillis);
        }
    }

    public synchronized void healthy(long token, long monotonicMillis) {
        if (monotonicMillis < 0L) throw new IllegalArgumentException("Invalid monotonic time");
        // Backoff resets only after the session has been ready for at least 30 s without a stop
        // pending.
        if (token != active || active == 0L || stopRequired
                || monotonicMillis < readyAt || monotonicMillis - readyAt < 30_000L) return;
        failures = 0;
        retryAt = 0L;
    }

    public synchronized void stopCompleted(long token) {
        if (token <= 0L || token != active) return;
        if (!stopRequired) {
            // An active session must be marked for stopping before its stop can complete.
            throw new IllegalStateException("Stop not requested");
        }
        active = 0L;
        stopRequired = false;
    }

    public synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;
        desired = false;
        generation++;
        if (active != 0L) stopRequired = true;
    }

    public synchronized Phase phase() {
        if (pending != 0L) return Phase.STARTING;
        if (active != 0L) return stopRequired ? Phase.STOPPING : Phase.TRANSPORT_READY;
        if (destroyed) return Phase.DESTROYED;
        return desired ? Phase.WAITING : Phase.IDLE;
    }

    public synchronized boolean needsStop() {
        return active != 0L && stopRequired;
    }

    public synchronized long retryAt() {
        return retryAt;
    }

    private void fail(long monotonicMillis) {
        failures = Math.min(failures + 1, 6);
        // Delays run 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s, since the sixth failure's 32 s is
        // capped. Capping failures at 6 keeps the shift small.
        long delay = Math.min(30_000L, 1_000L << (failures - 1));
        // Guards against overflow when the time is near Long.MAX_VALUE.
        retryAt = monotonicMillis <= Long.MAX_VALUE - delay
                ? monotonicMillis + delay
                : Long.MAX_VALUE;
    }
}
