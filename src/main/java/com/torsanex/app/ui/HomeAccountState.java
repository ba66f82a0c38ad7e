package com.torsanex.app.ui;

/**
 * Local view of account linkage and entitlement. Every applied reply bumps the revision, which
 * lets late replies be told apart.
 */
public final class HomeAccountState {

    private boolean linked;
    private long entitlementUntil;
    private long freshUntil;
    private long observedWall;
    private long observedElapsed;
    private long revision;

    /**
     * The offer is shown only for a configured server, an unlinked account and no applied
     * entitlement. The restored linked hint also suppresses it.
     */
    public boolean showOffer(boolean serverConfiguredAndVerified) {
        return serverConfiguredAndVerified && !linked && entitlementUntil == 0L;
    }

    public boolean isLinked() {
        return linked;
    }

    /** Seeds the linked hint from a previously stored value; grants no entitlement. */
    public void restoreLinkedHint(boolean previouslyLinked) {
        linked = previouslyLinked;
    }

    public long revision() {
        return revision;
    }

    /**
     * With all times zero, entitlementUntil and freshUntil end at 0, so no access is applied.
     */
    public void acceptVerified(boolean hasDevice) {
        acceptVerified(hasDevice, 0L, 0L, 0L, 0L);
    }

    /**
     * Applies a verified reply. Entitlement is kept only if it lies in the future, and its
     * freshness is bounded by the response expiry and by 60 seconds past the observation.
     */
    public void acceptVerified(boolean hasDevice, long accessUntilSeconds, long nextCheckSeconds,
                               long wallSeconds, long elapsedMillis) {
        linked = hasDevice;
        entitlementUntil = accessUntilSeconds > wallSeconds ? accessUntilSeconds : 0L;
        // Example: wall 1000 and access until 5000 give min(5000, 1060) = 1060. No entitlement
        // gives 0, and freshUntil is then 0 too.
        long accessBoundary = Math.min(entitlementUntil, 60L + wallSeconds);
        freshUntil = Math.min(nextCheckSeconds, accessBoundary);
        observedWall = wallSeconds;
        observedElapsed = elapsedMillis;
        revision++;
    }

    public boolean acceptRefresh(long requestRevision, boolean serverEntitlement) {
        return acceptRefresh(requestRevision, serverEntitlement, 0L, 0L, 0L, 0L);
    }

    public boolean acceptRefresh(long requestRevision, boolean hasDevice, long accessUntilSeconds,
                                 long nextCheckSeconds, long wallSeconds, long elapsedMillis) {
        // A reply to a request made before the latest applied reply is dropped, so it cannot
        // overwrite newer state.
        if (requestRevision != revision) return false;
        acceptVerified(hasDevice, accessUntilSeconds, nextCheckSeconds, wallSeconds, elapsedMillis);
        return true;
    }

    /**
     * Wall time must not go back before the observation, and the elapsed timeline must stay
     * within the freshness window, so changing the device clock cannot extend access.
     */
    public boolean hasAppliedAccess(long currentWallSeconds, long elapsedMillis) {
        if (entitlementUntil <= currentWallSeconds || freshUntil <= currentWallSeconds
                || currentWallSeconds < observedWall || elapsedMillis < observedElapsed) {
            return false;
        }
        // Example: observed at wall 1000 with freshUntil 1060, access holds for 60 000 ms of
        // elapsed time, whatever the wall clock later reads.
        long allowedSeconds = freshUntil - observedWall;
        long passedMillis = elapsedMillis - observedElapsed;
        return passedMillis < allowedSeconds * 1_000L;
    }

    public long entitlementUntil() {
        return entitlementUntil;
    }
}
