/*
 * Grades tunnel health into one of four outcomes from a handshake timestamp, byte-counter deltas
 * and control-probe tallies. evaluate checks probe counts first, then handshake freshness through
 * isHandshakeFresh, then two-way traffic, and only then grades the probes. evaluateProxy grades
 * traffic and probes without any handshake input. All methods are static and keep no state.
 */
package com.torsanex.core;

/** Assessment derived from WireGuard handshake state, traffic deltas and control probes. */
public final class HealthAssessment {
    /** Tolerance for handshake timestamps that lie slightly in the future. */
    private static final long FUTURE_CLOCK_TOLERANCE_SECONDS = 30L;

    public enum Outcome {
        NO_HANDSHAKE,
        HANDSHAKE_ONLY,
        PARTIAL_DATA,
        INTERNET_CONFIRMED
    }

    private HealthAssessment() {
    }

    /** Whether the outcome shows data moving with at least one successful control probe. */
    public static boolean isDataPathUsable(Outcome outcome) {
        return outcome == Outcome.INTERNET_CONFIRMED || outcome == Outcome.PARTIAL_DATA;
    }

    public static Outcome evaluate(
            long latestHandshakeEpochSeconds,
            long nowEpochSeconds,
            long maximumHandshakeAgeSeconds,
            int successfulControlProbes,
            int attemptedControlProbes,
            long receivedBytesDelta,
            long transmittedBytesDelta
    ) {
        // Both entry points require 0 <= successful <= attempted and throw otherwise.
        if (successfulControlProbes < 0 || attemptedControlProbes < 0
                || successfulControlProbes > attemptedControlProbes) {
            throw new IllegalArgumentException("invalid control probe counts");
        }
        if (!isHandshakeFresh(
                latestHandshakeEpochSeconds,
                nowEpochSeconds,
                maximumHandshakeAgeSeconds
        )) {
            return Outcome.NO_HANDSHAKE;
        }

        // Bytes must move both ways; a one-directional, zero or negative delta counts as no data.
        boolean dataMoved = receivedBytesDelta > 0L && transmittedBytesDelta > 0L;
        if (!dataMoved) {
            return Outcome.HANDSHAKE_ONLY;
        }
        // Confirmation needs at least two probes, all successful: 2/2 gives INTERNET_CONFIRMED,
        // 1/1 or 2/3 give only PARTIAL_DATA, and 0/3 falls back to HANDSHAKE_ONLY.
        if (attemptedControlProbes >= 2
                && successfulControlProbes == attemptedControlProbes) {
            return Outcome.INTERNET_CONFIRMED;
        }
        if (successfulControlProbes > 0) {
            return Outcome.PARTIAL_DATA;
        }
        return Outcome.HANDSHAKE_ONLY;
    }

    public static Outcome evaluateProxy(
            int successfulControlProbes,
            int attemptedControlProbes,
            long receivedBytesDelta,
            long transmittedBytesDelta
    ) {
        if (successfulControlProbes < 0 || attemptedControlProbes < 0
                || successfulControlProbes > attemptedControlProbes) {
            throw new IllegalArgumentException("invalid control probe counts");
        }
        // This method takes no handshake input, so it returns NO_HANDSHAKE as its failing outcome
        // when either delta is not positive or no probe succeeded.
        if (receivedBytesDelta <= 0L || transmittedBytesDelta <= 0L
                || successfulControlProbes == 0) {
            return Outcome.NO_HANDSHAKE;
        }
        return attemptedControlProbes >= 2
                && successfulControlProbes == attemptedControlProbes
                ? Outcome.INTERNET_CONFIRMED
                : Outcome.PARTIAL_DATA;
    }

    public static boolean isHandshakeFresh(
            long latestHandshakeEpochSeconds,
            long nowEpochSeconds,
            long maximumHandshakeAgeSeconds
    ) {
        if (nowEpochSeconds < 0L || maximumHandshakeAgeSeconds < 0L) {
            throw new IllegalArgumentException("invalid handshake time bounds");
        }
        // Zero or less means no handshake has been recorded.
        if (latestHandshakeEpochSeconds <= 0L) {
            return false;
        }
        // Up to 30 seconds in the future counts as clock skew: with now 1000, a handshake at 1020
        // is fresh and one at 1040 is not.
        if (latestHandshakeEpochSeconds > nowEpochSeconds) {
            return latestHandshakeEpochSeconds - nowEpochSeconds
                    <= FUTURE_CLOCK_TOLERANCE_SECONDS;
        }
        // The age limit is inclusive: with now 1000 and a limit of 180, a handshake at 820 is
        // fresh.
        return nowEpochSeconds - latestHandshakeEpochSeconds <= maximumHandshakeAgeSeconds;
    }
}
