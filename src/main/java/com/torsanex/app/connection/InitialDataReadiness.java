/*
 * Decides whether a connection has shown two-way data flow by comparing two transport metric
 * samples taken on the same path.
 */
package com.torsanex.app.connection;

import com.torsanex.app.transport.TransportMetrics;
import com.torsanex.core.HealthAssessment;

/** Confirms that data flowed in both directions over the same measured path. */
final class InitialDataReadiness {
    static boolean confirmed(
            TransportMetrics before,
            TransportMetrics after,
            int successfulRounds,
            long utcSeconds) {
        // Both samples, at least one successful round and a matching path are required.
        if (before == null || after == null || successfulRounds < 1 || !before.samePath(after)) {
            return false;
        }
        // Both byte counters must strictly grow; an equal count in either direction fails.
        if (after.getReceivedBytes() <= before.getReceivedBytes()
                || after.getTransmittedBytes() <= before.getTransmittedBytes()) {
            return false;
        }
        if (after.getProtocol() == TransportMetrics.Protocol.NAIVE) {
            return true;
        }
        // AWG also needs a handshake that HealthAssessment judges fresh within 180 seconds; any
        // other protocol fails.
        return after.getProtocol() == TransportMetrics.Protocol.AWG
                && HealthAssessment.isHandshakeFresh(after.getLatestHandshakeEpochSeconds(), utcSeconds, 180L);
    }
}
