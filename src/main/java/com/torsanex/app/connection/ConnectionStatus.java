/*
 * Holds one immutable snapshot of connection state: the phase, a message, the profile name and
 * availability flags, and whether the tunnel is active, busy, or still holding resources. Callers
 * read it through plain getters. canStop combines the phase with the resource flag to decide
 * whether stopping still applies.
 */
package com.torsanex.app.connection;

/** Immutable snapshot of the connection state. */
public final class ConnectionStatus {
    private final ConnectionPhase phase;
    private final String message;
    private final String profileName;
    private final boolean profileAvailable;
    private final boolean storedProfilePresent;
    private final boolean tunnelActive;
    private final boolean busy;
    /**
     * Can differ from tunnelActive; canStop reads this flag, not tunnelActive.
     */
    private final boolean tunnelResources;

    /**
     * Fills tunnelResources from tunnelActive, so a snapshot built here reports resources exactly
     * when the tunnel is active.
     */
    public ConnectionStatus(
            ConnectionPhase phase,
            String message,
            String profileName,
            boolean profileAvailable,
            boolean storedProfilePresent,
            boolean tunnelActive,
            boolean busy) {
        this(
                phase,
                message,
                profileName,
                profileAvailable,
                storedProfilePresent,
                tunnelActive,
                busy,
                tunnelActive);
    }

    public ConnectionStatus(
            ConnectionPhase phase,
            String message,
            String profileName,
            boolean profileAvailable,
            boolean storedProfilePresent,
            boolean tunnelActive,
            boolean busy,
            boolean tunnelResources) {
        this.phase = phase;
        this.message = message;
        this.profileName = profileName;
        this.profileAvailable = profileAvailable;
        this.storedProfilePresent = storedProfilePresent;
        this.tunnelActive = tunnelActive;
        this.busy = busy;
        this.tunnelResources = tunnelResources;
    }

    public ConnectionPhase getPhase() { return phase; }
    public String getMessage() { return message; }
    public String getProfileName() { return profileName; }
    public boolean isProfileAvailable() { return profileAvailable; }
    public boolean isStoredProfilePresent() { return storedProfilePresent; }
    public boolean isTunnelActive() { return tunnelActive; }
    public boolean isBusy() { return busy; }
    public boolean hasTunnelResources() { return tunnelResources; }

    /**
     * Requires resources to be held and no stop already under way; for example, tunnelResources
     * true with phase STOPPING returns false, and tunnelResources false returns false in any
     * phase.
     */
    public boolean canStop() {
        return tunnelResources && phase != ConnectionPhase.STOPPING;
    }
}
