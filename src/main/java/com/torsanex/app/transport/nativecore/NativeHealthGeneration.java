package com.torsanex.app.transport.nativecore;

import com.torsanex.app.transport.TransportMetrics;

/** Checks that native health metrics belong to the expected transport session. */
final class NativeHealthGeneration {
    /** `current[0]` is the status, `[4]` the protocol code, `[5]` the epoch and `[6]` the session. */
    static boolean matches(TransportMetrics expected, long[] current) {
        // Session and epoch must be positive. The array must have exactly 7 entries with status 1.
        if (expected == null || expected.getSession() <= 0
                || expected.getEpoch() <= 0
                || current == null || current.length != 7 || current[0] != 1L) return false;
        // Codes match the selector's 1 and 2. Any other protocol gives 0 and never matches.
        int protocol = expected.getProtocol() == TransportMetrics.Protocol.AWG
                ? 1
                : expected.getProtocol() == TransportMetrics.Protocol.NAIVE ? 2 : 0;
        return protocol != 0
                && current[4] == protocol
                && current[6] == expected.getSession()
                && current[5] == expected.getEpoch();
    }
}
