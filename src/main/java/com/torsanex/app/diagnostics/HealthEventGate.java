package com.torsanex.app.diagnostics;

import java.util.Objects;

/** Bounded health recorder that records transitions and periodic status snapshots without log bursts. */
final class HealthEventGate {
    private String previous;
    private long recordedAt;

    void reset() { previous = null; }

    boolean shouldRecord(String phase, String reason, String protocol, String network, boolean received,
                         boolean immediate, long now) {
        String next = phase + ':' + reason + ':' + protocol + ':' + network + ':' + received;
        // A repeated snapshot is skipped until its interval has passed; immediate events are always recorded.
        long interval = "none".equals(reason) && "awg".equals(protocol) ? 600_000L : 300_000L;
        // A clock that moved backwards records and restarts the timer. The none/awg snapshot
        // repeats every 10 minutes, others every 5.
        boolean periodic = !immediate && Objects.equals(previous, next) && now >= recordedAt
                && now - recordedAt < interval;
        if (periodic) return false;
        previous = next;
        recordedAt = now;
        return true;
    }
}
