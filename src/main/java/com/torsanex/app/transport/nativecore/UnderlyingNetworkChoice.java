package com.torsanex.app.transport.nativecore;

final class UnderlyingNetworkChoice {
    private UnderlyingNetworkChoice() {
    }

    /** Prefers a validated network, then the current one, then the lower network id. */
    static boolean prefer(
            boolean candidateValidated,
            boolean bestValidated,
            boolean candidateCurrent,
            boolean bestCurrent,
            long candidateNetworkId,
            long bestNetworkId) {
        // Check order sets the priority: validation outweighs being current, which outweighs the
        // id.
        if (candidateValidated != bestValidated) return candidateValidated;
        if (candidateCurrent != bestCurrent) return candidateCurrent;
        // Equal ids return false, so the existing best is kept on a full tie.
        return candidateNetworkId < bestNetworkId;
    }
}
