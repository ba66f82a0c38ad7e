// Stand-in for the AmneziaWG library's BackendException: a tunnel start failure and its reason.
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        VPN_NOT_AUTHORIZED, TUN_CREATION_ERROR, GO_ACTIVATION_ERROR_CODE, DNS_RESOLUTION_FAILURE,
        TUNNEL_MISSING_CONFIG
    }

    private final Reason reason;

    public BackendException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
