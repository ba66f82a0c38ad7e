/*
 * Checks HealthAssessment's grades for a tunnel and for a proxy, its handshake freshness window
 * with clock skew, and its rejection of invalid arguments.
 */
package com.torsanex.core;

import static com.torsanex.core.HealthAssessment.Outcome.HANDSHAKE_ONLY;
import static com.torsanex.core.HealthAssessment.Outcome.INTERNET_CONFIRMED;
import static com.torsanex.core.HealthAssessment.Outcome.NO_HANDSHAKE;
import static com.torsanex.core.HealthAssessment.Outcome.PARTIAL_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HealthAssessmentTest {
    @Test
    public void gradesTunnelByHandshakeTrafficAndProbes() {
        // With a handshake 10 s old, 2 of 2 probes passing and traffic in both directions, the
        // tunnel is INTERNET_CONFIRMED; 2 of 3 probes gives PARTIAL_DATA, and 0 of 3 gives
        // HANDSHAKE_ONLY.
        assertEquals(INTERNET_CONFIRMED, HealthAssessment.evaluate(990, 1000, 180, 2, 2, 10, 10));
        assertEquals(PARTIAL_DATA, HealthAssessment.evaluate(990, 1000, 180, 2, 3, 10, 10));
        assertEquals(HANDSHAKE_ONLY, HealthAssessment.evaluate(990, 1000, 180, 0, 3, 10, 10));
        // One-way traffic is no data.
        assertEquals(HANDSHAKE_ONLY, HealthAssessment.evaluate(990, 1000, 180, 2, 2, 10, 0));
        assertEquals(NO_HANDSHAKE, HealthAssessment.evaluate(0, 1000, 180, 2, 2, 10, 10));
        // A handshake 181 s old against a 180-s window counts as none at all.
        assertEquals(NO_HANDSHAKE, HealthAssessment.evaluate(819, 1000, 180, 2, 2, 10, 10));
        assertTrue(HealthAssessment.isDataPathUsable(PARTIAL_DATA));
        assertFalse(HealthAssessment.isDataPathUsable(HANDSHAKE_ONLY));
    }

    @Test
    public void handshakeClockSkewAndInvalidInput() {
        // A handshake up to 30 s ahead of the clock is still fresh, but not 31 s ahead; an age of
        // exactly 180 s in a 180-s window is fresh.
        assertTrue(HealthAssessment.isHandshakeFresh(1030, 1000, 0));
        assertFalse(HealthAssessment.isHandshakeFresh(1031, 1000, 0));
        assertTrue(HealthAssessment.isHandshakeFresh(820, 1000, 180));
        assertThrows(IllegalArgumentException.class, () -> HealthAssessment.isHandshakeFresh(1, -1, 0));
        // More probes passed (3) than sent (2) is refused, as are a negative time and a negative
        // proxy count.
        assertThrows(IllegalArgumentException.class,
                () -> HealthAssessment.evaluate(990, 1000, 180, 3, 2, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> HealthAssessment.evaluateProxy(-1, 2, 1, 1));
    }

    @Test
    public void gradesProxyWithoutHandshake() {
        // With no handshake, the proxy grade rests on the probes and on traffic in both
        // directions. Zero passing probes or zero traffic either way gives NO_HANDSHAKE.
        assertEquals(INTERNET_CONFIRMED, HealthAssessment.evaluateProxy(2, 2, 5, 5));
        assertEquals(PARTIAL_DATA, HealthAssessment.evaluateProxy(1, 1, 5, 5));
        assertEquals(NO_HANDSHAKE, HealthAssessment.evaluateProxy(0, 2, 5, 5));
        assertEquals(NO_HANDSHAKE, HealthAssessment.evaluateProxy(2, 2, 0, 5));
    }
}
