// Stand-in for the AmneziaWG GoBackend: keeps the tunnel's state and config; no userspace device moves packets here, so counters stay zero.
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.VpnService;

import org.amnezia.awg.config.Config;

public final class GoBackend {
    private static volatile String foregroundStatus;
    private final Context context;
    private Tunnel running;
    private String runningConfig;

    public GoBackend(Context context) {
        this.context = context;
    }

    /** Starts or stops the tunnel; an UP needs the VPN consent and a config. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws BackendException {
        if (state == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            // The device would be configured with this text.
            runningConfig = config.toAwgUserspaceString();
            running = tunnel;
        } else if (running == tunnel) {
            running = null;
            runningConfig = null;
        } else {
            return Tunnel.State.DOWN;
        }
        tunnel.onStateChange(state);
        return state;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return running == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(0, 0);
    }

    /** Epoch seconds of the latest handshake; 0, as no handshake takes place here. */
    public synchronized long getLastHandshake(Tunnel tunnel) {
        return 0;
    }

    /** The text of the foreground notification. */
    public static void updateForegroundStatus(String status) {
        foregroundStatus = status;
    }
}
