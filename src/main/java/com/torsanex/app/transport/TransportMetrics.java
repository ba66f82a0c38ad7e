/*
 * Holds one immutable snapshot of a transport's handshake time, byte counts and path identity
 * (protocol, epoch, session), plus optional diagnostics. The short constructor assumes AWG with
 * epoch and session zero, and withPathDiagnostics returns a new instance rather than changing this
 * one. samePath compares path identities to decide whether two snapshots describe the same path.
 */
package com.torsanex.app.transport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Handshake, traffic and path metrics of a transport. */
public final class TransportMetrics {
    /**
     * UNKNOWN never matches in samePath, not even against another UNKNOWN.
     */
    public enum Protocol { AWG, NAIVE, UNKNOWN }

    private final long latestHandshakeEpochSeconds;
    private final long receivedBytes;
    private final long transmittedBytes;
    private final Protocol protocol;
    private final long epoch;
    private final long session;
    private final Map<String, Object> pathDiagnostics;

    public TransportMetrics(long latestHandshakeEpochSeconds, long received, long transmitted) {
        this(latestHandshakeEpochSeconds, received, transmitted, Protocol.AWG, 0, 0);
    }

    public TransportMetrics(
            long latestHandshakeEpochSeconds,
            long rx,
            long tx,
            Protocol protocol,
            long epoch,
            long session
    ) {
        this(latestHandshakeEpochSeconds, rx, tx, protocol, epoch, session,
                Collections.<String, Object>emptyMap());
    }

    private TransportMetrics(
            long latestHandshakeEpochSeconds,
            long rx,
            long tx,
            Protocol protocol,
            long epoch,
            long session,
            Map<String, Object> pathDiagnostics
    ) {
        this.protocol = protocol;
        this.epoch = epoch;
        this.session = session;
        this.latestHandshakeEpochSeconds = latestHandshakeEpochSeconds;
        this.receivedBytes = rx;
        this.transmittedBytes = tx;
        // An empty map is replaced by the shared empty map; otherwise the entries are copied into
        // an insertion-ordered map and wrapped read-only, so later changes to the caller's map are
        // not seen here.
        this.pathDiagnostics = pathDiagnostics.isEmpty()
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(pathDiagnostics));
    }

    /** Returns a copy carrying the given path diagnostics. */
    public TransportMetrics withPathDiagnostics(Map<String, Object> pathDiagnostics) {
        // Every other field is carried over unchanged; an empty map clears any diagnostics.
        return new TransportMetrics(
                latestHandshakeEpochSeconds,
                receivedBytes,
                transmittedBytes,
                protocol,
                epoch,
                session,
                pathDiagnostics);
    }

    public Map<String, Object> getPathDiagnostics() {
        return pathDiagnostics;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public long getEpoch() {
        return epoch;
    }

    public long getSession() {
        return session;
    }

    /** True only when a known protocol, epoch and session match between both observations. */
    public boolean samePath(TransportMetrics other) {
        // Example: two metrics from the three-value constructor are both AWG with epoch 0 and
        // session 0, so they compare as the same path even if their byte counts differ.
        return other != null && protocol != Protocol.UNKNOWN && protocol == other.protocol
                && epoch == other.epoch && session == other.session;
    }

    public long getLatestHandshakeEpochSeconds() {
        return latestHandshakeEpochSeconds;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getTransmittedBytes() {
        return transmittedBytes;
    }
}
