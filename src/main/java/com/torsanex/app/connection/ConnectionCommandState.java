package com.torsanex.app.connection;

/** Sequenced connect/stop commands; stale commands are recognised by their sequence number. */
public final class ConnectionCommandState {
    private boolean desired;
    private boolean resources;
    private long sequence;

    /**
     * Marks resources as owned and returns a new sequence, so every earlier command becomes stale.
     */
    public synchronized long connect() {
        desired = true;
        resources = true;
        return ++sequence;
    }

    /**
     * Stopping leaves resource ownership in place; only stopped() for this same command releases
     * it.
     */
    public synchronized long stop() {
        desired = false;
        return ++sequence;
    }

    public synchronized boolean isCurrent(long commandSequence) {
        return commandSequence == sequence;
    }

    public synchronized boolean started(long commandSequence) {
        return commandSequence == sequence && desired;
    }

    /**
     * Releases resources only for the current stop command, so a connect issued after it keeps
     * ownership.
     */
    public synchronized boolean stopped(long commandSequence) {
        if (commandSequence != sequence || desired) {
            return false;
        }
        resources = false;
        return true;
    }

    public synchronized boolean ownsResources() {
        return resources;
    }

    /** Recovery applies only to the current connect command while it still owns its resources. */
    public synchronized boolean canRecover(
            long commandSequence, boolean streamBusy, boolean backendReady) {
        return commandSequence == sequence && desired && resources && !streamBusy
                && backendReady;
    }
}
