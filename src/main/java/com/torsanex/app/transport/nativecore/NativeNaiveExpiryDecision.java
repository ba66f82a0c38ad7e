package com.torsanex.app.transport.nativecore;

/** Decides what happens to the Naive lane once its lease is no longer available. */
final class NativeNaiveExpiryDecision {
    enum Action { KEEP, CLOSE_STANDBY, QUARANTINE_SELECTED }

    private NativeNaiveExpiryDecision() { }

    /**
     * A bound lane is always kept. When the lane is unbound, only a selected AWG allows closing it
     * as standby. NAIVE or no selection leads to quarantine.
     */
    static Action decide(NativeFallbackCoordinator.Egress selected, boolean naiveBound) {
        if (naiveBound) return Action.KEEP;
        return selected == NativeFallbackCoordinator.Egress.AWG
                ? Action.CLOSE_STANDBY : Action.QUARANTINE_SELECTED;
    }
}
