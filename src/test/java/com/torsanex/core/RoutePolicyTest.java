/*
 * Checks RoutePolicy's choice between an AWG endpoint and a Naive endpoint: AWG is preferred, two
 * failures on a network put it into a cooldown, a successful Naive endpoint is remembered, and
 * reset clears that memory. State is kept per network name and moves only with the supplied
 * millisecond times. It also checks that disabled endpoints, host names, malformed addresses, bad
 * network names and an address shared by two protocols are refused.
 */
package com.torsanex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class RoutePolicyTest {
    private final RoutePolicy.Endpoint awg =
            new RoutePolicy.Endpoint("awg", "198.51.100.1", RoutePolicy.Protocol.AWG31, true);
    private final RoutePolicy.Endpoint naive =
            new RoutePolicy.Endpoint("naive", "198.51.100.2", RoutePolicy.Protocol.NAIVE_HTTPS, true);

    @Test
    public void prefersAwgThenRemembersWorkingNaiveAndCoolsDownAfterTwoFailures() {
        RoutePolicy policy = new RoutePolicy();
        List<RoutePolicy.Endpoint> endpoints = Arrays.asList(naive, awg);
        // AWG wins although it is listed second.
        assertEquals(awg, policy.select(endpoints, "wifi", 0).get());

        policy.reportFailure(awg, "wifi", 0);
        // One failure alone does not move away from AWG.
        assertEquals(awg, policy.select(endpoints, "wifi", 5).get());
        policy.reportFailure(awg, "wifi", 10);
        // The second failure, at 10 ms, starts a cooldown that ends 60 000 ms later. So Naive is
        // chosen at 60 009 and AWG again at 60 010, even though another failure came at 30 000.
        assertEquals(naive, policy.select(endpoints, "wifi", 20).get());
        // Failures during the cooldown do not extend it.
        policy.reportFailure(awg, "wifi", 30_000);
        assertEquals(naive, policy.select(endpoints, "wifi", 60_009).get());
        assertEquals(awg, policy.select(endpoints, "wifi", 60_010).get());
        // Other networks keep their own state.
        assertEquals(awg, policy.select(endpoints, "cell", 20).get());

        // After a Naive success the policy stays on Naive until reset clears the network's state.
        policy.reportSuccess(naive, "wifi", 70_000);
        assertEquals(naive, policy.select(endpoints, "wifi", 70_001).get());
        policy.reset("wifi");
        assertEquals(awg, policy.select(endpoints, "wifi", 70_002).get());
    }

    @Test
    public void refusesUnsupportedEndpointsAndBadInput() {
        RoutePolicy policy = new RoutePolicy();
        RoutePolicy.Endpoint off =
                new RoutePolicy.Endpoint("off", "198.51.100.3", RoutePolicy.Protocol.AWG31, false);
        // A disabled endpoint is never selected, so an empty result is returned.
        assertFalse(policy.select(Collections.singletonList(off), "wifi", 0).isPresent());
        assertThrows(IllegalArgumentException.class,
                () -> new RoutePolicy.Endpoint("x", "example.com", RoutePolicy.Protocol.AWG31, true));
        assertThrows(IllegalArgumentException.class,
                () -> new RoutePolicy.Endpoint("x", "1.2.3.", RoutePolicy.Protocol.AWG31, true));
        assertThrows(IllegalArgumentException.class, () -> policy.select(null, "wifi", 0));
        // A network name with a leading space is refused.
        assertThrows(IllegalArgumentException.class, () -> policy.select(List.of(awg), " wifi", 0));
        // One literal IP may carry only one protocol, whatever its spelling.
        RoutePolicy.Endpoint clash =
                new RoutePolicy.Endpoint("clash", "198.51.100.001", RoutePolicy.Protocol.NAIVE_HTTPS, true);
        assertThrows(IllegalArgumentException.class, () -> policy.select(List.of(awg, clash), "wifi", 0));
        assertTrue(policy.select(List.of(awg), "wifi", 0).isPresent());
    }
}
