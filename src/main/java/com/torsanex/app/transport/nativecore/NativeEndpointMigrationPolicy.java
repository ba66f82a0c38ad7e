package com.torsanex.app.transport.nativecore;

/** An endpoint migration needs immediate recovery only while NaiveProxy is selected. */
final class NativeEndpointMigrationPolicy {
    /**
     * This is false for both AWG and null, where null means no egress is selected.
     */
    static boolean recoverNow(NativeFallbackCoordinator.Egress selected) {
        return selected == NativeFallbackCoordinator.Egress.NAIVE;
    }
}
