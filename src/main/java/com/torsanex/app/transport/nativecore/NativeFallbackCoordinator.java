/*
 * Keeps one active network id and the egress chosen for it, delegates health scoring to a shared
 * RoutePolicy, and answers each event with an Action for the caller to carry out. activateNetwork
 * sets the network, recordHealth and preferVerifiedNaive feed results into the policy, and
 * reconcile re-evaluates; each then runs candidate followed by apply. Once NAIVE has been chosen,
 * needsAwgProof holds AWG back until restoredAwg runs for that network or a different network is
 * activated. Every method other than the constructor that touches this state is synchronized.
 */
package com.torsanex.app.transport.nativecore;

import com.torsanex.core.RoutePolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Tracks the selected egress per network on top of RoutePolicy. */
final class NativeFallbackCoordinator {
    enum Egress { AWG, NAIVE }

    enum Action { KEEP, SWITCH_TO_AWG, SWITCH_TO_NAIVE, FAIL_CLOSED, IGNORE_STALE }

    /**
     * When true, the AWG endpoint is built with its last flag false and canRestore never succeeds.
     */
    private final boolean naiveOnly;
    private final RoutePolicy.Endpoint awg;
    private final RoutePolicy.Endpoint naive;

    private final RoutePolicy policy = new RoutePolicy();
    private String networkId;
    private Egress selected;
    /**
     * Set whenever apply resolves NAIVE; while it is set, apply refuses AWG and candidate retries
     * with the NAIVE endpoint alone.
     */
    private boolean needsAwgProof;

    NativeFallbackCoordinator(String awgId, String awgIp, String naiveId, String naiveIp) {
        this(awgId, awgIp, naiveId, naiveIp, false);
    }

    NativeFallbackCoordinator(String awgId, String awgIp, String naiveId, String naiveIp,
                              boolean naiveOnly) {
        this.naiveOnly = naiveOnly;
        awg = new RoutePolicy.Endpoint(awgId, awgIp,
                RoutePolicy.Protocol.AWG31, !naiveOnly);
        naive = new RoutePolicy.Endpoint(naiveId, naiveIp,
                RoutePolicy.Protocol.NAIVE_HTTPS, true);
        // Validate the endpoint pair once at construction.
        new RoutePolicy().select(endpoints(true), "validation", 0);
    }

    synchronized Action activateNetwork(String id, boolean naiveReady, long now) {
        requireTime(now);
        String checked = requireNetworkId(id);
        // A different network means no previous egress, so the result is a SWITCH or FAIL_CLOSED,
        // never KEEP. For example, with NAIVE selected on "a", activating "b" that resolves NAIVE
        // yields SWITCH_TO_NAIVE.
        Egress previous = Objects.equals(networkId, checked) ? selected : null;
        if (!Objects.equals(networkId, checked)) needsAwgProof = false;
        Optional<RoutePolicy.Endpoint> next = candidate(naiveReady, checked, now);
        networkId = checked;
        return apply(previous, next);
    }

    synchronized Action recordHealth(String id, Egress egress, boolean healthy,
                                     boolean naiveReady, long now) {
        requireTime(now);
        String checked = requireNetworkId(id);
        // While the selection is null after FAIL_CLOSED, every report is stale here, so recovery
        // needs activateNetwork, reconcile, preferVerifiedNaive or restoredAwg.
        if (!Objects.equals(networkId, checked) || egress == null || egress != selected) {
            return Action.IGNORE_STALE;
        }
        RoutePolicy.Endpoint observed = endpoint(egress);
        if (healthy) policy.reportSuccess(observed, checked, now);
        else policy.reportFailure(observed, checked, now);
        Optional<RoutePolicy.Endpoint> next = candidate(naiveReady, checked, now);
        return apply(selected, next);
    }

    synchronized Action reconcile(boolean naiveReady, long now) {
        requireTime(now);
        // Throws until activateNetwork has set a network.
        if (networkId == null) throw new IllegalStateException("network is not active");
        Optional<RoutePolicy.Endpoint> next = candidate(naiveReady, networkId, now);
        return apply(selected, next);
    }

    synchronized Action preferVerifiedNaive(String id, long now) {
        // The id is compared before the time check, so a stale call returns IGNORE_STALE even with
        // a negative time.
        if (!Objects.equals(networkId, id)) return Action.IGNORE_STALE;
        requireTime(now);
        policy.reportSuccess(naive, networkId, now);
        // Candidates are built as if NaiveProxy were ready, since a NAIVE success was just
        // recorded.
        return apply(selected, candidate(true, networkId, now));
    }

    synchronized Egress selected() { return selected; }

    private Optional<RoutePolicy.Endpoint> candidate(boolean naiveReady, String id, long now) {
        List<RoutePolicy.Endpoint> endpoints = endpoints(naiveReady);
        Optional<RoutePolicy.Endpoint> candidate = policy.select(endpoints, id, now);
        // With proof pending, an AWG pick is replaced by a selection over the NAIVE endpoint
        // alone, which is index 1 of the list endpoints builds. If the policy rejects that too,
        // the empty result makes apply fail closed.
        if (needsAwgProof && candidate.isPresent()
                && candidate.get().getProtocol() == RoutePolicy.Protocol.AWG31) {
            return policy.select(Collections.singletonList(endpoints.get(1)), id, now);
        }
        return candidate;
    }

    synchronized boolean canRestore(String id) {
        return !naiveOnly && needsAwgProof && Objects.equals(networkId, id);
    }

    /** Invoke only after an atomic commit has selected and passed protected AWG health. */
    synchronized boolean restoredAwg(String id, long now) {
        requireTime(now);
        if (!canRestore(id)) return false;
        // The policy's record for this network is reset before the AWG success is recorded, and
        // selected is set directly, so no Action is produced.
        policy.reset(networkId);
        policy.reportSuccess(awg, networkId, now);
        needsAwgProof = false;
        selected = Egress.AWG;
        return true;
    }

    private Action apply(Egress previous, Optional<RoutePolicy.Endpoint> next) {
        if (!next.isPresent()) {
            selected = null;
            return Action.FAIL_CLOSED;
        }
        Egress resolved = next.get().getProtocol() == RoutePolicy.Protocol.AWG31
                ? Egress.AWG : Egress.NAIVE;
        // The guard sits in apply itself, so AWG is refused while proof is pending whatever the
        // candidate step returned.
        if (resolved == Egress.AWG && needsAwgProof) {
            selected = null;
            return Action.FAIL_CLOSED;
        }
        if (resolved == Egress.NAIVE) needsAwgProof = true;
        selected = resolved;
        if (resolved == previous) return Action.KEEP;
        return resolved == Egress.AWG ? Action.SWITCH_TO_AWG : Action.SWITCH_TO_NAIVE;
    }

    private RoutePolicy.Endpoint endpoint(Egress egress) {
        return egress == Egress.AWG ? awg : naive;
    }

    private List<RoutePolicy.Endpoint> endpoints(boolean naiveReady) {
        // When NaiveProxy is not ready, a copy with its last flag false is used, so the naive
        // field never changes; AWG stays first and NAIVE second.
        RoutePolicy.Endpoint readyNaive = naiveReady ? naive
                : new RoutePolicy.Endpoint(naive.getId(), naive.getIp(), naive.getProtocol(), false);
        return Arrays.asList(awg, readyNaive);
    }

    private static String requireNetworkId(String id) {
        // trim drops leading and trailing characters up to the space, so " wifi" fails here. The
        // loop then rejects inner whitespace or control characters: "wifi 5" fails and "wifi-5"
        // passes.
        if (id == null || id.isEmpty() || !id.equals(id.trim())) {
            throw new IllegalArgumentException("network identity required");
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                throw new IllegalArgumentException("network identity rejected");
            }
        }
        return id;
    }

    private static void requireTime(long now) {
        // Zero is accepted; only negative values are refused.
        if (now < 0) throw new IllegalArgumentException("monotonic time required");
    }
}
