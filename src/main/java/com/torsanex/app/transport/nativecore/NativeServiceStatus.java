/*
 * Holds the service's current command number and phase under a revision counter. It lets threads
 * block until a command reaches chosen phases and notifies listeners of each change. Every
 * accepted publish bumps the revision, wakes waiters and calls listeners outside the lock.
 * confirmSnapshot runs its acknowledgment under the same lock publish takes, and only while the
 * snapshot still matches exactly, so no change can slip in between the check and the
 * acknowledgment.
 */
package com.torsanex.app.transport.nativecore;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class NativeServiceStatus {
    enum Phase {STOPPED, STARTING, READY, STOPPING, FAILED}

    interface Listener {void onPhaseChanged(Snapshot snapshot);}

    static final class Snapshot {
        final long revision;
        final long command;
        final Phase phase;

        private Snapshot(long revision, long command, Phase phase) {
            this.revision = revision;
            this.command = command;
            this.phase = phase;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private long revision;
    private long command;
    private Phase phase = Phase.STOPPED;

    synchronized Snapshot snapshot() {
        return new Snapshot(revision, command, phase);
    }

    boolean publish(long command, Phase phase) {
        return publish(command, phase, false);
    }

    boolean requested(long command, Phase phase) {
        return publish(command, phase, true);
    }

    private boolean publish(long command, Phase phase, boolean advanceOnly) {
        Snapshot current;
        List<Listener> observers;
        synchronized (this) {
            if (command < 0L || phase == null) throw new IllegalArgumentException("invalid status");
            // publish accepts the same or a newer command, while requested needs a strictly newer
            // one. Example: with current command 7, publish(7, READY) succeeds, requested(7,
            // STARTING) is refused, and any command below 7 is refused by both.
            if (command < this.command || (advanceOnly && command == this.command)) return false;
            this.command = command;
            this.phase = phase;
            revision++;
            current = new Snapshot(revision, this.command, this.phase);
            notifyAll();
            // Listeners are copied so callbacks run without the lock and a concurrent addListener
            // cannot disturb the iteration.
            observers = new ArrayList<>(listeners);
        }
        for (Listener observer : observers) observer.onPhaseChanged(current);
        return true;
    }

    synchronized void addListener(Listener listener) {
        if (listener == null) throw new IllegalArgumentException("listener required");
        listeners.add(listener);
    }

    /**
     * Unlike confirmSnapshot, a null snapshot returns false here instead of throwing. A non-READY
     * snapshot is also refused before the exact-match check.
     */
    synchronized boolean confirmCurrent(Snapshot snapshot, Runnable acknowledgment) {
        return snapshot != null
                && snapshot.phase == Phase.READY
                && confirmSnapshot(snapshot, acknowledgment);
    }

    synchronized boolean confirmSnapshot(Snapshot snapshot, Runnable acknowledgment) {
        if (snapshot == null || acknowledgment == null) {
            throw new IllegalArgumentException("confirmation required");
        }
        if (snapshot.revision != revision || snapshot.phase != phase
                || snapshot.command != command) {
            return false;
        }
        acknowledgment.run();
        return true;
    }

    synchronized Snapshot awaitCommand(
            long expectedCommand, long timeoutMillis, EnumSet<Phase> terminal)
            throws InterruptedException {
        if (expectedCommand <= 0L || timeoutMillis < 0L || terminal == null || terminal.isEmpty()) {
            throw new IllegalArgumentException("invalid wait");
        }
        long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        long observedAtNanos = System.nanoTime();
        // The loop exits only when the expected command is in a terminal phase. A newer command or
        // an exhausted timeout returns whatever is current, so callers must inspect the result.
        while (command != expectedCommand || !terminal.contains(phase)) {
            if (command > expectedCommand) return new Snapshot(revision, command, phase);
            if (remainingNanos <= 0L) return new Snapshot(revision, command, phase);
            // At least 1 ms is waited, because wait(0) would block with no timeout at all.
            long waitMillis = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
            wait(waitMillis);
            long nowNanos = System.nanoTime();
            // Elapsed time is measured with nanoTime and clamped, so the remaining budget never
            // goes negative.
            remainingNanos = Math.max(0L, remainingNanos
                    - Math.max(0L, nowNanos - observedAtNanos));
            observedAtNanos = nowNanos;
        }
        return new Snapshot(revision, command, phase);
    }
}
