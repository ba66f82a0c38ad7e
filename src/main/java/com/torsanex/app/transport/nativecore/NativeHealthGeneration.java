package com.torsanex.app.transport.nativecore;

import com.torsanex.app.transport.TransportMetrics;

/** Checks that native health metrics belong to the expected transport session. */
final class NativeHealthGeneration {
    /** `current[0]` is the status, `[4]` the protocol code, `[5]` the epoch and `[6]` the session. */
    static boolean matches(TransportMetrics expected, long[] current) {
        // Session and epoch must be positive. The array must have exactly 7 entries with status 1.
        if (expected == null || expected.getSession() <= 0
                || expected.getEpoch() <= 0
                || current == null || current.length != NativeBridge.METRICS_LENGTH
                || current[NativeBridge.METRICS_STATE_INDEX] != NativeBridge.METRICS_STATE_ACTIVE) return false;
        // Codes match the selector's 1 and 2. Any other protocol gives 0 and never matches.
        int protocol = expected.getProtocol() == TransportMetrics.Protocol.AWG
                ? NativeBridge.EGRESS_AWG
                : expected.getProtocol() == TransportMetrics.Protocol.NAIVE ? NativeBridge.EGRESS_NAIVE : 0;
        return protocol != 0
                && current[NativeBridge.METRICS_EGRESS_INDEX] == protocol
                && current[NativeBridge.METRICS_SESSION_INDEX] == expected.getSession()
                && current[NativeBridge.METRICS_EPOCH_INDEX] == expected.getEpoch();
    }
}
