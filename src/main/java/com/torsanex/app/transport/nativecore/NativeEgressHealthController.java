/*
 * Gates every fallback decision through a NativeFallbackCoordinator and turns its actions into
 * native selector calls and Result codes. Each entry point first checks the volatile terminal
 * flag. That flag is set by close, a selector failure, a failed restore commit or an unhandled
 * action, and once set, later calls answer FAIL_CLOSED, IGNORE_STALE or null instead of consulting
 * the coordinator. Coordinator SWITCH actions become selector calls with the matching bridge
 * protocol code. A coordinator FAIL_CLOSED maps to WAIT_FOR_RECOVERY and leaves the controller
 * usable.
 */
package com.torsanex.app.transport.nativecore;

import java.util.Objects;
import java.util.function.IntSupplier;

/** Applies native probe results to the fallback policy and drives the native egress selector. */
final class NativeEgressHealthController {
    /**
     * A false return, a thrown RuntimeException or a LinkageError from select all make the
     * controller terminal.
     */
    interface Selector {
        boolean select(int protocolCode);
    }

    private final NativeFallbackCoordinator policy;
    private final Selector selector;
    /**
     * Written from close and the failure paths and read without a lock, so a close on another
     * thread can land between a coordinator step and the native call; the checks after native
     * calls report that case as IGNORE_STALE.
     */
    private volatile boolean terminal;

    NativeEgressHealthController(String awgId, String awgIp, String naiveId, String naiveIp,
                                 Selector selector) {
        this(awgId, awgIp, naiveId, naiveIp, selector, false);
    }

    NativeEgressHealthController(String awgId, String awgIp, String naiveId, String naiveIp,
                                 Selector selector, boolean naiveOnly) {
        policy = new NativeFallbackCoordinator(awgId, awgIp, naiveId, naiveIp, naiveOnly);
        this.selector = Objects.requireNonNull(selector, "selector");
    }

    Result activateNetwork(String generation, boolean naiveAvailable, long now) {
        if (terminal) return Result.FAIL_CLOSED;
        return apply(policy.activateNetwork(generation, naiveAvailable, now));
    }

    Result recordHealth(String generation, NativeFallbackCoordinator.Egress egress,
                        boolean healthy, boolean naiveAvailable, long now) {
        if (terminal) return Result.FAIL_CLOSED;
        return apply(policy.recordHealth(generation, egress, healthy, naiveAvailable, now));
    }

    Result reconcile(boolean naiveAvailable, long now) {
        if (terminal) return Result.FAIL_CLOSED;
        return apply(policy.reconcile(naiveAvailable, now));
    }

    Result preferVerifiedNaive(String generation, long now) {
        return terminal ? Result.FAIL_CLOSED : apply(policy.preferVerifiedNaive(generation, now));
    }

    /** Confirms a deferred fallback by reporting AWG as unhealthy twice while it is selected. */
    Result activateConfirmedFallback(String generation, long now) {
        // A terminal controller reports null here, so it also fails closed. Each AWG failure
        // report must come back ACTIVE (a KEEP or a successful switch), and the first other result
        // is returned as is. After both reports the coordinator must actually have moved to NAIVE.
        if (selected() != NativeFallbackCoordinator.Egress.AWG) return Result.FAIL_CLOSED;
        for (int i = 0; i < 2; i++) {
            Result result = recordHealth(generation, NativeFallbackCoordinator.Egress.AWG,
                    false, true, now);
            if (result != Result.ACTIVE) return result;
        }
        return selected() == NativeFallbackCoordinator.Egress.NAIVE
                ? Result.ACTIVE : Result.FAIL_CLOSED;
    }

    NativeFallbackCoordinator.Egress selected() {
        return terminal ? null : policy.selected();
    }

    boolean canRestore(String generation) {
        return !terminal && policy.canRestore(generation);
    }

    Result restoreAWG(String generation, IntSupplier commit, long now) {
        if (!canRestore(generation)) return Result.IGNORE_STALE;
        int result;
        try {
            // The commit runs outside any lock, and a throw from it ends the controller just like
            // a refused restore.
            result = commit.getAsInt();
        } catch (RuntimeException | LinkageError ignored) {
            terminal = true;
            return Result.FAIL_CLOSED;
        }
        // close may have run while the commit was in flight, so the outcome is discarded rather
        // than applied to the coordinator.
        if (terminal) return Result.IGNORE_STALE;
        // 1 = commit applied, 0 and 2 = nothing to restore, anything else is fatal.
        switch (result) {
            case NativeBridge.RESTORE_COMMITTED:
                // If the coordinator no longer allows the restore, the break falls through to the
                // terminal path below.
                if (policy.restoredAwg(generation, now)) return Result.AWG_RESTORED;
                break;
            case NativeBridge.RESTORE_WAIT:
            case NativeBridge.RESTORE_STALE:
                return Result.IGNORE_STALE;
            default:
                break;
        }
        // Reached for a committed restore the coordinator refused and for any return code not
        // listed above.
        terminal = true;
        return Result.FAIL_CLOSED;
    }

    void close() {
        terminal = true;
    }

    private Result apply(NativeFallbackCoordinator.Action action) {
        switch (action) {
            case KEEP:
                return Result.ACTIVE;
            case SWITCH_TO_AWG:
                return select(NativeBridge.EGRESS_AWG);
            case SWITCH_TO_NAIVE:
                return select(NativeBridge.EGRESS_NAIVE);
            case FAIL_CLOSED:
                // The coordinator has cleared its selection but terminal stays false, so a later
                // reconcile or network activation can pick an egress again.
                return Result.WAIT_FOR_RECOVERY;
            case IGNORE_STALE:
                return Result.IGNORE_STALE;
            default:
                terminal = true;
                return Result.FAIL_CLOSED;
        }
    }

    private Result select(int protocol) {
        boolean selected;
        try {
            selected = selector.select(protocol);
        } catch (RuntimeException | LinkageError ignored) {
            terminal = true;
            return Result.FAIL_CLOSED;
        }
        // The coordinator already records the new egress as selected, so a rejected native
        // selection stops the controller instead of leaving the two out of step.
        if (!selected) {
            terminal = true;
            return Result.FAIL_CLOSED;
        }
        return terminal ? Result.IGNORE_STALE : Result.ACTIVE;
    }

    enum Result { ACTIVE, AWG_RESTORED, WAIT_FOR_RECOVERY, FAIL_CLOSED, IGNORE_STALE }
}
