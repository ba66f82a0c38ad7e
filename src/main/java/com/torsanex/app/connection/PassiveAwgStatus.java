/*
 * Derives AWG status from a single metrics sample, without any probing: whether the server
 * answered recently, how old the handshake is, a diagnostic reason, a protocol name and the next
 * poll delay. serverResponded is the shared freshness test, and diagnosticReason and
 * pollDelaySeconds both build on it.
 */
package com.torsanex.app.connection;

import com.torsanex.app.transport.TransportMetrics;
import com.torsanex.core.HealthAssessment;

/** Passive AWG status derived from handshake metrics. */
final class PassiveAwgStatus {
    static boolean serverResponded(TransportMetrics metrics, long utcSeconds) {
        return metrics != null
                && metrics.getProtocol() == TransportMetrics.Protocol.AWG
                && HealthAssessment.isHandshakeFresh(
                        metrics.getLatestHandshakeEpochSeconds(), utcSeconds, 180L);
    }

    /**
     * Returns -1 for null metrics, a non-AWG protocol, or a handshake timestamp of zero or below.
     */
    static long handshakeAge(TransportMetrics metrics, long utcSeconds) {
        if (metrics == null
                || metrics.getProtocol() != TransportMetrics.Protocol.AWG
                || metrics.getLatestHandshakeEpochSeconds() <= 0) {
            return -1L;
        }
        // Clamps the age to 0..604800 seconds; a handshake stamped in the future gives 0, and a
        // handshake at 1000 with now at 700000 gives 604800.
        return Math.min(604800L, Math.max(0L, utcSeconds - metrics.getLatestHandshakeEpochSeconds()));
    }

    /**
     * A null or UNKNOWN protocol gives unknown, NAIVE always gives none, and AWG gives
     * no_handshake unless serverResponded holds.
     */
    static String diagnosticReason(TransportMetrics metrics, long utcSeconds) {
        if (metrics == null || metrics.getProtocol() == null
                || metrics.getProtocol() == TransportMetrics.Protocol.UNKNOWN) {
            return "unknown";
        }
        if (metrics.getProtocol() == TransportMetrics.Protocol.NAIVE) {
            return "none";
        }
        return serverResponded(metrics, utcSeconds) ? "none" : "no_handshake";
    }

    static String protocolName(TransportMetrics metrics) {
        if (metrics == null || metrics.getProtocol() == null) {
            return "unknown";
        }
        switch (metrics.getProtocol()) {
            case AWG:
                return "awg";
            case NAIVE:
                return "naive";
            case UNKNOWN:
            default:
                return "unknown";
        }
    }

    /**
     * Polls every 2 seconds while an AWG tunnel lacks a fresh handshake, and every 15 seconds
     * otherwise, which includes null and non-AWG metrics.
     */
    static long pollDelaySeconds(TransportMetrics metrics, long utcSeconds) {
        return metrics != null
                && metrics.getProtocol() == TransportMetrics.Protocol.AWG
                && !serverResponded(metrics, utcSeconds) ? 2L : 15L;
    }
}
