/*
 * Turns the native layer's raw path-counter array into a named metrics map and reduces such a map
 * to a short hex bitmask. decode accepts the array only for a NAIVE transport whose epoch and
 * session match the array's header, and returns an empty map on any mismatch. signal accepts only
 * maps that carry the pathSchema marker that decode adds. The order of FIELDS fixes both each
 * counter's slot in the array and its bit in the signal, so changing that order changes both.
 */
package com.torsanex.app.diagnostics;

import com.torsanex.app.transport.TransportMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Validates the closed path-counter schema reported by the native layer before it reaches diagnostics. */
public final class PathDiagnostics {
    public static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "pathTunRead", "pathRejected", "pathTunWritten", "pathOutputDrop", "pathWriteFailed",
            "pathTcp4Attempt", "pathTcp6Attempt", "pathTcp4Ok", "pathTcp6Ok", "pathTcp4Failed",
            "pathTcp6Failed", "pathTcpTimeout", "pathTcpRx", "pathTcpTx", "pathDnsQuery",
            "pathDnsReply", "pathDnsFailed", "pathUdpRejected", "pathFlowLimited", "pathDohFailed",
            "pathTcpReplyFlows", "pathTunBytes", "pathTcpChecksum", "pathUdpChecksum",
            "pathIpMalformed", "pathStackDropped"));

    private PathDiagnostics() { }

    public static Map<String, Object> decode(long[] raw, TransportMetrics selected) {
        // The layout is four header slots (the constants 1 and 2, then epoch, then session)
        // followed by the 26 counters, so the array length must be exactly 30.
        if (selected == null || selected.getProtocol() != TransportMetrics.Protocol.NAIVE
                || selected.getEpoch() <= 0 || selected.getSession() <= 0
                || raw == null || raw.length != FIELDS.size() + 4 || raw[0] != 1 || raw[1] != 2
                || raw[2] != selected.getEpoch() || raw[3] != selected.getSession()) return Collections.emptyMap();
        Map<String, Object> values = new LinkedHashMap<>();
        // signal checks for this marker, so only maps built here produce a bitmask.
        values.put("pathSchema", 1L);
        for (int i = 0; i < FIELDS.size(); i++) {
            long value = raw[i + 4];
            // A single negative or oversized counter discards the whole map, so a partial snapshot
            // is never returned.
            if (value < 0 || value > 1_000_000_000_000L) return Collections.emptyMap();
            values.put(FIELDS.get(i), value);
        }
        return Collections.unmodifiableMap(values);
    }

    /** Compact nonsensitive fingerprint of which path counters became positive. */
    public static String signal(Map<String, Object> metrics) {
        // An empty map from a rejected decode yields an empty string here.
        if (!metrics.containsKey("pathSchema")) return "";
        long bits = 0;
        for (int i = 0; i < FIELDS.size(); i++) {
            Object value = metrics.get(FIELDS.get(i));
            // For example, if only pathTunRead (index 0) and pathTcpRx (index 12) are positive,
            // bits becomes 0x1001.
            if (value instanceof Number && ((Number) value).longValue() > 0) bits |= 1L << i;
        }
        // The result has no padding, so a map with no positive counters gives "0".
        return Long.toHexString(bits);
    }
}
