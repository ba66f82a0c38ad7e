/*
 * Drives one attempt at bringing up a tunnel before Telegram opens. begin() arms a deadline 90
 * seconds ahead, and the caller then feeds status snapshots to advance(). advance() asks to START
 * once when a profile is available and idle, reports OPEN when the tunnel is active and settled,
 * and reports FAILED on timeout or on ERROR after start.
 */
package com.torsanex.app.account;

import com.torsanex.app.connection.ConnectionPhase;
import com.torsanex.app.connection.ConnectionStatus;

/**
 * Serializes "user tapped Telegram" into one connection attempt.
 * The state machine itself has no side effects.
 */
public final class TelegramConnectionGate {
    private static final long TIMEOUT_MILLIS = 90_000L;

    public enum Action { NONE, START, OPEN, FAILED }

    private boolean pending;
    private boolean requested;
    private long deadline;

    /** Begins a new attempt; returns false while one is already pending. */
    public boolean begin(long nowMillis) {
        if (pending) return false;
        pending = true;
        requested = false;
        deadline = nowMillis + TIMEOUT_MILLIS;
        return true;
    }

    public boolean pending() {
        return pending;
    }

    public void cancel() {
        pending = false;
    }

    public Action advance(ConnectionStatus status, long nowMillis) {
        if (!pending) return Action.NONE;
        // The deadline is checked first, so an attempt past its time fails even if the tunnel has
        // just become active.
        if (nowMillis >= deadline) {
            pending = false;
            return Action.FAILED;
        }
        ConnectionPhase phase = status.getPhase();
        if (status.isTunnelActive()
                && phase != ConnectionPhase.STARTING_TUNNEL
                && phase != ConnectionPhase.STOPPING
                && phase != ConnectionPhase.ERROR) {
            pending = false;
            return Action.OPEN;
        }
        // An ERROR seen before START was requested is not a failure, and the attempt keeps
        // waiting.
        if (phase == ConnectionPhase.ERROR && requested) {
            pending = false;
            return Action.FAILED;
        }
        if (!requested && status.isProfileAvailable()
                && !status.isBusy() && !status.hasTunnelResources()) {
            requested = true;
            return Action.START;
        }
        return Action.NONE;
    }
}
