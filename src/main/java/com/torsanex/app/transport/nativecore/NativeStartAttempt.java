/*
 * Lets one start attempt be cancelled from another thread. The worker registers with enter, polls
 * check between steps, hands over a session-destroying callback through protect, and deregisters
 * with leave. cancel sets the flag, runs that callback and interrupts the worker. awaitIdle blocks
 * until leave has run.
 */
package com.torsanex.app.transport.nativecore;

import java.util.concurrent.TimeUnit;

final class NativeStartAttempt {
    final long token;
    private volatile boolean cancelled;
    private Thread worker;
    private Runnable invalidate;

    NativeStartAttempt(long token) {
        this.token = token;
    }

    synchronized void enter() {
        worker = Thread.currentThread();
    }

    synchronized void leave() {
        worker = null;
        invalidate = null;
        // Clears any interrupt left by cancel so it does not carry over to the thread's next work.
        Thread.interrupted();
        notifyAll();
    }

    synchronized boolean awaitIdle(long timeoutMillis) {
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (worker != null) {
            // A worker waiting for itself to leave would never return.
            if (worker == Thread.currentThread()) return false;
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0L) return false;
            try {
                TimeUnit.NANOSECONDS.timedWait(this, remainingNanos);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    void check() throws InterruptedException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    synchronized void protect(Runnable destroySession) {
        invalidate = destroySession;
        // If cancel already happened, the session is destroyed immediately rather than left
        // running.
        if (cancelled) destroySession.run();
    }

    synchronized void cancel() {
        cancelled = true;
        if (invalidate != null) invalidate.run();
        if (worker != null) worker.interrupt();
    }
}
