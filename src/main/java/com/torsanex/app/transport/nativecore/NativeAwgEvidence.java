/*
 * Sorts successive AWG metrics samples, together with the native demand value, into idle, waiting,
 * responded or sustained failure. It keeps the previous sample, its time and the previous demand.
 * A response counts when, on the same path, the received bytes or the latest handshake time went
 * up.
 */
package com.torsanex.app.transport.nativecore;

import com.torsanex.app.transport.TransportMetrics;

final class NativeAwgEvidence {
    static final long FAILURE_MILLIS = 30_000L;

    enum Result { IDLE, WAITING, RESPONDED, SUSTAINED_FAILURE }

    private TransportMetrics previous;
    private long lastNow = -1L;
    private long previousDemand = -1L;

    /**
     * When healthy, the demand must be idle or under 30 s. When unhealthy, it must be 30 s or
     * more. For example, a demand of 45000 allows only the unhealthy state, and DEMAND_UNAVAILABLE
     * allows neither.
     */
    static boolean stillAllows(boolean healthy, long currentDemandMillis) {
        return currentDemandMillis >= NativeBridge.DEMAND_IDLE
                && (healthy
                ? currentDemandMillis < FAILURE_MILLIS
                : currentDemandMillis >= FAILURE_MILLIS);
    }

    synchronized Result record(TransportMetrics sample, long now, long demandMillis) {
        if (sample == null || sample.getProtocol() != TransportMetrics.Protocol.AWG
                || now < 0 || demandMillis < NativeBridge.DEMAND_IDLE) {
            return Result.IDLE;
        }
        // A time earlier than the last one on the same path resets the baseline without judging
        // the sample.
        if (previous != null && sample.samePath(previous) && now < lastNow) {
            previous = sample;
            lastNow = now;
            return Result.IDLE;
        }
        final boolean samePath = previous != null && sample.samePath(previous);
        final boolean responded = samePath && (sample.getReceivedBytes() > previous.getReceivedBytes()
                || sample.getLatestHandshakeEpochSeconds()
                > previous.getLatestHandshakeEpochSeconds());
        previous = sample;
        lastNow = now;
        // pending reads the demand value from before the update. A non-negative value there means
        // demand was active on this path, so a return to idle counts as RESPONDED.
        final boolean pending = samePath && previousDemand >= 0L;
        previousDemand = demandMillis;
        if (demandMillis == NativeBridge.DEMAND_IDLE) return pending || responded ? Result.RESPONDED : Result.IDLE;
        // Demand of 30 s or more is a failure even when this sample shows new traffic.
        if (demandMillis >= FAILURE_MILLIS) return Result.SUSTAINED_FAILURE;
        return responded ? Result.RESPONDED : Result.WAITING;
    }
}
