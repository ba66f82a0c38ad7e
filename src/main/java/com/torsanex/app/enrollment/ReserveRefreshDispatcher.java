/*
 * Coalesces refresh requests onto an executor. Only one task is in flight at a time, and a network
 * refresh runs at most once every 5,000 elapsed milliseconds. A single pending continuation runs
 * after the current flight ends, provided its own supplier still returns true.
 */
package com.torsanex.app.enrollment;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Background reserve refresh with an owner-checkable request context and one
 * in-flight network refresh.  Requests inside the cooldown still run the
 * completion callback without a new network refresh.
 */
public final class ReserveRefreshDispatcher {
    private final Executor executor;
    private final LongSupplier clock;
    private long nextAttempt;
    private boolean busy;
    /**
     * Ticket counter: finish() and the rejection path act only for the latest ticket.
     */
    private long flight;
    private BooleanSupplier completionCurrent;
    private Runnable completion;

    public ReserveRefreshDispatcher(Executor executor, LongSupplier elapsedMillis) {
        this.executor = executor;
        clock = elapsedMillis;
    }

    public boolean request(BooleanSupplier stillCurrent, Runnable refresh) {
        return request(stillCurrent, refresh, null);
    }

    public boolean request(BooleanSupplier stillCurrent, Runnable refresh,
                           Runnable continuation) {
        long ticket;
        boolean network;
        synchronized (this) {
            long now = clock.getAsLong();
            if (!stillCurrent.getAsBoolean()) return false;
            // The continuation is stored even when the call returns false because a flight is
            // busy. It replaces any earlier one, so it runs when that flight finishes.
            if (continuation != null) {
                completionCurrent = stillCurrent;
                completion = continuation;
            }
            if (busy) return false;
            network = now >= nextAttempt;
            // Inside the cooldown, a task is still dispatched when there is a continuation. That
            // task skips the refresh and only runs finish().
            if (!network && continuation == null) return false;
            busy = true;
            ticket = ++flight;
            if (network) nextAttempt = now + 5_000L;
        }
        try {
            executor.execute(() -> {
                try {
                    if (network && stillCurrent.getAsBoolean()) refresh.run();
                } finally {
                    finish(ticket);
                }
            });
            return true;
        } catch (RuntimeException rejected) {
            synchronized (this) {
                if (flight == ticket) {
                    busy = false;
                    completion = null;
                    completionCurrent = null;
                }
            }
            return false;
        }
    }

    private void finish(long ticket) {
        Runnable next;
        BooleanSupplier current;
        synchronized (this) {
            if (flight != ticket) return;
            next = completion;
            current = completionCurrent;
            completion = null;
            completionCurrent = null;
            busy = false;
        }
        // Runs outside the lock on the executor thread. current is non-null whenever next is,
        // because both are set together.
        if (next != null && current.getAsBoolean()) next.run();
    }
}
