/*
 * Connects the tunnel through the AmneziaWG GoBackend, using one app-wide tunnel object whose
 * state changes go to the caller's consumer. Connecting re-parses the stored profile, loads the
 * saved routing, computes the excluded apps and brings the tunnel up with a config copy that
 * carries the mode and those exclusions. Disconnect, activity and metrics all query the backend
 * through that same tunnel object, so they refer to whatever connect started.
 */
package com.torsanex.app.transport;

import android.content.Context;

import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.routing.AwgRuntimeConfig;
import com.torsanex.app.routing.InstalledApplicationCatalog;
import com.torsanex.app.routing.RoutingMode;
import com.torsanex.app.routing.RoutingPreferences;
import com.torsanex.app.routing.RoutingSelection;
import com.torsanex.app.routing.RoutingSettings;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;

/** Transport adapter over the AmneziaWG GoBackend. */
public final class Awg31TransportAdapter implements TransportAdapter {
    public static final String CAPABILITY_ID = "AWG31";

    private final Context context;
    private final GoBackend backend;
    private final AppTunnel tunnel;

    public Awg31TransportAdapter(Context context, Consumer<Tunnel.State> stateConsumer) {
        // The application context is kept so the long-lived backend and later preference and
        // catalogue loads do not hold on to the caller's context.
        this.context = context.getApplicationContext();
        backend = new GoBackend(this.context);
        tunnel = new AppTunnel(stateConsumer);
    }

    @Override
    public String capabilityId() {
        return CAPABILITY_ID;
    }

    @Override
    public boolean isImplemented() {
        return true;
    }

    @Override
    public void connect(StoredProfile profile) throws Exception {
        // The profile is parsed and validated afresh on each connect, and routing preferences are
        // read at the same moment, so saved changes apply on the next connect.
        Config trustedFullTunnel = ProfileImporter.parseAndValidate(profile.getConfigBytes());
        RoutingSettings routing = new RoutingPreferences(context).load();
        // The routing is applied to a copy of the parsed config, and the backend receives that
        // copy.
        Config effective = AwgRuntimeConfig.copyWithRouting(
                trustedFullTunnel,
                routing.getMode(),
                excludedApplications(context, routing));
        backend.setState(tunnel, Tunnel.State.UP, effective);
    }

    /** The apps the saved routing leaves out of the tunnel; NativeVpnService uses it too. */
    public static Set<String> excludedApplications(Context context, RoutingSettings routing) {
        // Stays empty when no inventory is needed or the installed-app classification is
        // unavailable, so then no app is excluded and all traffic uses the tunnel.
        Set<String> excluded = Collections.emptySet();
        // Full has no installed-app dependency; selected modes need the catalogue for exact matching.
        boolean needsInventory = routing.getMode() == RoutingMode.AUTO_APPS
                || (routing.getMode() == RoutingMode.EXCLUDE_APPS
                && !routing.getExcludedPackages().isEmpty());
        if (needsInventory) {
            // Excluded mode with an empty manual list skips this load, since nothing could be
            // excluded.
            InstalledApplicationCatalog.Snapshot snapshot = new InstalledApplicationCatalog(context).load();
            if (snapshot.isClassificationAvailable()) {
                excluded = RoutingSelection.effectiveExclusions(
                        routing,
                        snapshot.getApplications(),
                        context.getPackageName());
            }
        }
        return excluded;
    }

    @Override
    public void disconnect() throws Exception {
        // A null config is passed because bringing the tunnel down needs no configuration.
        backend.setState(tunnel, Tunnel.State.DOWN, null);
    }

    @Override
    public boolean isActive() throws Exception {
        return backend.getState(tunnel) == Tunnel.State.UP;
    }

    @Override
    public TransportMetrics getMetrics() throws Exception {
        Statistics stats = backend.getStatistics(tunnel);
        // Uses the three-value constructor, so the metrics report the AWG protocol with epoch and
        // session both zero.
        return new TransportMetrics(
                backend.getLastHandshake(tunnel),
                stats.totalRx(),
                stats.totalTx());
    }

    @Override
    public void updateForegroundStatus(String status) {
        GoBackend.updateForegroundStatus(status);
    }

    /**
     * The backend identifies the tunnel by this object, and its name is fixed; each state change
     * reported by the backend is forwarded unchanged to the consumer passed to the adapter.
     */
    private static final class AppTunnel implements Tunnel {
        private final Consumer<Tunnel.State> stateConsumer;

        private AppTunnel(Consumer<Tunnel.State> stateConsumer) {
            this.stateConsumer = stateConsumer;
        }

        @Override
        public String getName() {
            return "torsanex";
        }

        @Override
        public void onStateChange(Tunnel.State newState) {
            stateConsumer.accept(newState);
        }
    }
}
