/*
 * Tests CompatibilityDecisionPolicy.evaluate on the plain JVM with a banking app and a fixed
 * context (package, wifi network and further fields). The first test shows that three successes
 * with distinct ids, spread over 40 s, make the app a direct candidate with an expiry. The second
 * shows that mode, block reason, user choice, mixed-service and catalogue rules decide before any
 * evidence is read. It also shows that too little, duplicated, unsafe, unverified or other-network
 * evidence gets its own reason.
 */
package com.torsanex.app.routing;

import static com.torsanex.app.routing.CompatibilityDecisionPolicy.Outcome.UNSAFE_RESPONSE;
import static com.torsanex.app.routing.CompatibilityDecisionPolicy.Outcome.VERIFIED_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsanex.app.routing.CompatibilityDecisionPolicy.Context;
import com.torsanex.app.routing.CompatibilityDecisionPolicy.Reason;
import com.torsanex.app.routing.CompatibilityDecisionPolicy.Sample;
import java.util.Collection;
import java.util.List;
import org.junit.Test;

public class CompatibilityDecisionPolicyTest {
    /**
     * The success case passes with this package, while an unknown package is refused as not in the
     * reviewed catalogue.
     */
    private static final String BANK = "ru.alfabank.mobile.android";
    private final LaunchableApplication app =
            new LaunchableApplication("Банк", BANK, 10100, LaunchableApplication.BlockReason.NONE);
    private final Context context = new Context(BANK, "wifi", "1.0", "p1", "bank");

    /**
     * Fixes the two flags: passing true as the first gives USER_KEEP_VPN, and passing false as the
     * second gives MIXED_SERVICE_REQUIRES_VPN, as the rule test shows.
     */
    private CompatibilityDecisionPolicy.Decision evaluate(RoutingMode mode, LaunchableApplication application,
            long now, Collection<Sample> samples) {
        return CompatibilityDecisionPolicy.evaluate(mode, application, false, true, context, now, samples);
    }

    @Test
    public void threeSpreadSuccessesMakeADirectCandidate() {
        // Successes at 0, 20,000 and 40,000 ms with now at 60,000 pass; the same three spread over
        // only 20,000 ms are refused below.
        List<Sample> samples = List.of(new Sample("a", context, 0, VERIFIED_SUCCESS),
                new Sample("b", context, 20_000, VERIFIED_SUCCESS),
                new Sample("c", context, 40_000, VERIFIED_SUCCESS));
        CompatibilityDecisionPolicy.Decision decision = evaluate(RoutingMode.AUTO_APPS, app, 60_000, samples);
        assertTrue(decision.isDirectCandidate());
        // For this input the decision expires at 600,000 ms.
        assertEquals(600_000, decision.getExpiresAtMs());
    }

    @Test
    public void rulesComeBeforeEvidenceAndBadEvidenceIsRefused() {
        List<Sample> none = List.of();
        // With no samples at all, each rule case still returns its own reason, so these checks
        // come before evidence.
        assertEquals(Reason.FULL_VPN, evaluate(RoutingMode.FULL, app, 0, none).getReason());
        assertEquals(Reason.MANUAL_MODE, evaluate(RoutingMode.EXCLUDE_APPS, app, 0, none).getReason());
        assertEquals(Reason.PROTECTED, evaluate(RoutingMode.AUTO_APPS, new LaunchableApplication("VPN", BANK, 1,
                LaunchableApplication.BlockReason.VPN), 0, none).getReason());
        assertEquals(Reason.USER_KEEP_VPN, CompatibilityDecisionPolicy.evaluate(
                RoutingMode.AUTO_APPS, app, true, true, context, 0, none).getReason());
        assertEquals(Reason.MIXED_SERVICE_REQUIRES_VPN, CompatibilityDecisionPolicy.evaluate(
                RoutingMode.AUTO_APPS, app, false, false, context, 0, none).getReason());
        assertEquals(Reason.NOT_IN_REVIEWED_CATALOG, evaluate(RoutingMode.AUTO_APPS,
                new LaunchableApplication("X", "org.example.unknown", 1, LaunchableApplication.BlockReason.NONE),
                0, none).getReason());
        assertEquals(Reason.INSUFFICIENT_EVIDENCE, evaluate(RoutingMode.AUTO_APPS, app, 60_000, List.of(
                new Sample("a", context, 0, VERIFIED_SUCCESS), new Sample("b", context, 10_000, VERIFIED_SUCCESS),
                new Sample("c", context, 20_000, VERIFIED_SUCCESS))).getReason());
        // Two samples with the same id "a" make the evidence invalid rather than merely
        // insufficient.
        assertEquals(Reason.INVALID_EVIDENCE, evaluate(RoutingMode.AUTO_APPS, app, 60_000, List.of(
                new Sample("a", context, 0, VERIFIED_SUCCESS), new Sample("a", context, 40_000, VERIFIED_SUCCESS)))
                .getReason());
        // A single unsafe response is enough to get this reason.
        assertEquals(Reason.UNSAFE_RESPONSE, evaluate(RoutingMode.AUTO_APPS, app, 60_000,
                List.of(new Sample("a", context, 0, UNSAFE_RESPONSE))).getReason());
        // A sample whose outcome is UNKNOWN leads to DIRECT_NOT_VERIFIED.
        assertEquals(Reason.DIRECT_NOT_VERIFIED, evaluate(RoutingMode.AUTO_APPS, app, 60_000, List.of(
                new Sample("a", context, 0, CompatibilityDecisionPolicy.Outcome.UNKNOWN))).getReason());
        // Samples from another network do not count.
        Context other = new Context(BANK, "cell", "1.0", "p1", "bank");
        // Same spread as the success case, but the samples are from the cell network while the
        // context is wifi, so none of them count.
        assertEquals(Reason.INSUFFICIENT_EVIDENCE, evaluate(RoutingMode.AUTO_APPS, app, 60_000, List.of(
                new Sample("a", other, 0, VERIFIED_SUCCESS), new Sample("b", other, 20_000, VERIFIED_SUCCESS),
                new Sample("c", other, 40_000, VERIFIED_SUCCESS))).getReason());
    }
}
