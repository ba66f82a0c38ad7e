package com.torsanex.app.transport;

import com.torsanex.app.profile.StoredProfile;

/** Common contract for tunnel transports. */
public interface TransportAdapter {
    String capabilityId();
    boolean isImplemented();
    void connect(StoredProfile profile) throws Exception;
    void disconnect() throws Exception;

    /** Reports whether data is flowing through the tunnel; no-op by default. */
    default void recordDataHealth(boolean healthy) {
    }

    /** Variant carrying the measured path metrics; delegates to {@link #recordDataHealth(boolean)} by default. */
    default void recordDataHealth(boolean healthy, TransportMetrics observedPath) {
        // Implementations that override only the one-argument form still receive these calls, with
        // the metrics dropped.
        recordDataHealth(healthy);
    }

    boolean isActive() throws Exception;
    TransportMetrics getMetrics() throws Exception;
    void updateForegroundStatus(String status);

    /** Requests that the tunnel be stopped; no-op by default. */
    default void requestStop() throws Exception {
    }
}
