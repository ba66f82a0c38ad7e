package com.torsanex.app.transport.nativecore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.torsanex.app.R;
import com.torsanex.app.bootstrap.AutomaticNaiveProfile;
import com.torsanex.app.diagnostics.ErrorReporting;
import com.torsanex.app.diagnostics.SafeError;
import com.torsanex.app.enrollment.NaiveLeasePublication;
import com.torsanex.app.enrollment.NaiveProfileVerifier;
import com.torsanex.app.enrollment.RoutingCatalogSync;
import com.torsanex.app.enrollment.RoutingCatalogVerifier;
import com.torsanex.app.owner.OwnerReservePolicy;
import com.torsanex.app.owner.OwnerReservePreferences;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.routing.RoutingPreferences;
import com.torsanex.app.routing.RoutingSettings;
import com.torsanex.app.transport.Awg31TransportAdapter;
import com.torsanex.app.transport.TransportMetrics;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;

/**
 * The app's VpnService. Connect and stop commands arrive as start intents keyed by command id;
 * NativeSessionState decides when the native core starts or stops on the TUN interface, and the
 * outcome is published through the shared NativeServiceStatus.
 */
public final class NativeVpnService extends VpnService {
    private static final String ACTION_CONNECT = "com.torsanex.app.action.NATIVE_CONNECT";
    private static final String ACTION_STOP = "com.torsanex.app.action.NATIVE_STOP";
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_IDENTITY = "identity";
    private static final String CHANNEL = "vpn-status";
    private static final int NOTIFICATION = 1;
    /** DNS-over-HTTPS resolvers the core uses inside and outside the tunnel. */
    private static final NativeConfigEncoder.DoHEndpoint VPN_DOH =
            new NativeConfigEncoder.DoHEndpoint("https://cloudflare-dns.com/dns-query", "1.1.1.1");
    private static final NativeConfigEncoder.DoHEndpoint DIRECT_DOH =
            new NativeConfigEncoder.DoHEndpoint("https://dns.google/dns-query", "8.8.8.8");
    private static final NativeServiceStatus STATUS = new NativeServiceStatus();
    private static final NativeServiceCommandGate GATE = new NativeServiceCommandGate();
    private static volatile NativeVpnService running;
    private static volatile String foregroundText = "Создаю системный VPN-туннель…";

    private final NativeSessionState session = new NativeSessionState();
    /** Start and stop tasks run here one at a time; their results come back to the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::drive;
    private final NativeAwgEvidence awgEvidence = new NativeAwgEvidence();
    private final NativeFallbackDemand fallbackDemand = new NativeFallbackDemand();
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network changed) {
                    main.post(NativeVpnService.this::networkChanged);
                }

                @Override
                public void onCapabilitiesChanged(Network changed, NetworkCapabilities capabilities) {
                    main.post(NativeVpnService.this::networkChanged);
                }

                @Override
                public void onLost(Network changed) {
                    main.post(NativeVpnService.this::networkChanged);
                }
            };
    // The fields below belong to the main thread, except resource, which metrics read.
    private ConnectivityManager connectivity;
    private Network network;
    private long command;
    private boolean desired;
    private byte[] identity;
    private long readyCommand;
    private long stoppedCommand = -1L;
    private int lastStartId;
    private boolean foreground;
    private NativeStartAttempt attempt;
    private volatile SessionResource resource;

    static NativeServiceStatus status() {
        return STATUS;
    }

    /** Asks the service to run the profile whose SHA-256 is identity; returns the command id. */
    static long requestConnect(Context context, byte[] identity) {
        long command = GATE.nextCommand();
        STATUS.requested(command, NativeServiceStatus.Phase.STARTING);
        // The intent keeps its own copy: the caller zeroes identity once it stops waiting.
        deliver(context, new Intent(context, NativeVpnService.class).setAction(ACTION_CONNECT)
                .putExtra(EXTRA_COMMAND, command).putExtra(EXTRA_IDENTITY, identity.clone()), command);
        return command;
    }

    /** Asks for a stop; STOPPED follows under the returned id, at once when nothing runs. */
    static long requestDisconnect(Context context) {
        long command = GATE.nextCommand();
        STATUS.requested(command, NativeServiceStatus.Phase.STOPPING);
        if (running == null) {
            // A connect still on its way is older than this command, so the gate refuses it.
            if (GATE.claim(command)) STATUS.publish(command, NativeServiceStatus.Phase.STOPPED);
        } else {
            deliver(context, new Intent(context, NativeVpnService.class).setAction(ACTION_STOP)
                    .putExtra(EXTRA_COMMAND, command), command);
        }
        return command;
    }

    static void requestDisconnectIfCurrent(Context context, long command) {
        if (GATE.isLatest(command)) requestDisconnect(context);
    }

    static boolean isLatestRequest(long command) {
        return GATE.isLatest(command);
    }

    /** statsV2 of the running session; an empty array when none runs. */
    static long[] metrics() {
        SessionResource current = current();
        return current == null ? new long[0] : NativeBridge.statsV2(current.handle);
    }

    /** Feeds each AWG sample to the evidence that tells a silent AWG from an idle one. */
    static void recordTransportSample(TransportMetrics sample, long awgDemandMillis) {
        NativeVpnService service = running;
        if (service == null) return;
        long now = SystemClock.elapsedRealtime();
        NativeAwgEvidence.Result result = service.awgEvidence.record(sample, now, awgDemandMillis);
        if (result == NativeAwgEvidence.Result.RESPONDED
                || result == NativeAwgEvidence.Result.SUSTAINED_FAILURE) {
            service.fallbackDemand.record(result == NativeAwgEvidence.Result.RESPONDED, now);
        }
        // A required fallbackDemand, still allowed by NativeAwgEvidence.stillAllows, switches the
        // egress to Naive through NativeEgressHealthController.
        service.main.post(() -> service.naiveStep(sample));
    }

    /** Health evidence counts only for the session and egress epoch it was measured on. */
    static void recordDataHealth(boolean healthy, TransportMetrics current) {
        NativeVpnService service = running;
        SessionResource measured = service == null ? null : service.resource;
        if (measured == null
                || !NativeHealthGeneration.matches(current, NativeBridge.statsV2(measured.handle))) {
            return;
        }
        // A session that stays healthy clears the start backoff.
        if (healthy) service.session.healthy(measured.token, SystemClock.elapsedRealtime());
        // NativeEgressHealthController.recordHealth takes it too.
        service.main.post(() -> service.naiveHealth(measured, healthy, current));
    }

    /** Sets the text of the foreground notification. */
    static void updateStatus(String detail) {
        foregroundText = detail;
        NativeVpnService service = running;
        if (service != null) service.main.post(service::showNotification);
    }

    /** Hands a newer routing catalogue to the running core, if one runs. */
    public static void updateRouting(RoutingCatalogVerifier.Verified catalog)
            throws NativeConfigEncoder.EncodingException {
        NativeVpnService service = running;
        SessionResource current = current();
        if (service == null || current == null) return;
        NativeBridge.updatePolicy(current.handle, NativeConfigEncoder.encodePolicyUpdate(
                new RoutingPreferences(service).load(), catalog, System.currentTimeMillis() / 1000L,
                Collections.emptyList(), VPN_DOH, DIRECT_DOH));
    }

    private static SessionResource current() {
        NativeVpnService service = running;
        return service == null ? null : service.resource;
    }

    private static void deliver(Context context, Intent intent, long command) {
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException refused) {
            // A command that never reaches the service fails at once instead of timing out.
            GATE.requestFailed(command);
            STATUS.publish(command, NativeServiceStatus.Phase.FAILED);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        connectivity = getSystemService(ConnectivityManager.class);
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        network = chooseNetwork();
        if (network != null) session.networkChanged(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Every command came as a foreground start, so the notification goes up first.
        startForeground(NOTIFICATION, notification());
        foreground = true;
        long requested = intent == null ? 0L : intent.getLongExtra(EXTRA_COMMAND, 0L);
        // Only the latest command is taken, and only once; an older intent changes nothing.
        if (GATE.claim(requested)) {
            command = requested;
            desired = ACTION_CONNECT.equals(intent.getAction());
            if (desired) identity = intent.getByteArrayExtra(EXTRA_IDENTITY);
            session.setDesired(desired);
        }
        drive();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        connectivity.unregisterNetworkCallback(networkCallback);
        main.removeCallbacks(retry);
        session.destroy();
        if (attempt != null) attempt.cancel();
        worker.shutdown();
        SessionResource current = resource;
        if (current != null) {
            new NativeVpnServiceStopTask(this, current, current.token, command, false).run();
        }
        publishStopped();
        super.onDestroy();
    }

    /** Moves the session one step towards what the latest command wants. */
    private void drive() {
        long now = SystemClock.elapsedRealtime();
        SessionResource current = resource;
        if (current != null && session.needsStop() && !current.stopping) {
            current.stopping = true;
            // After onDestroy the worker refuses tasks, and the stop runs here instead.
            NativeNaiveTaskDelivery.executeOrRun(worker::execute,
                    new NativeVpnServiceStopTask(this, current, current.token, command, true));
        }
        switch (session.phase()) {
            case WAITING:
                long token = session.beginStart(now);
                if (token != 0L) {
                    attempt = new NativeStartAttempt(token);
                    worker.execute(new NativeVpnServiceStartTask(this, attempt, token, network,
                            identity.clone(), new TunGuard()));
                } else if (session.retryAt() > now) {
                    main.removeCallbacks(retry);
                    main.postDelayed(retry, session.retryAt() - now);
                }
                break;
            case STARTING:
                // Its completion still comes back and stops whatever it created.
                if (!desired) attempt.cancel();
                break;
            case TRANSPORT_READY:
                // READY is published once per connect command.
                if (readyCommand != command) {
                    readyCommand = command;
                    STATUS.publish(command, NativeServiceStatus.Phase.READY);
                }
                break;
            case IDLE:
                publishStopped();
                foreground = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(lastStartId);
                break;
            default:
                break;
        }
    }

    /** STOPPED goes out once per command, also for a stop that found nothing running. */
    private void publishStopped() {
        if (stoppedCommand == command) return;
        stoppedCommand = command;
        STATUS.publish(command, NativeServiceStatus.Phase.STOPPED);
    }

    private void startFinished(long token, SessionResource created) {
        attempt = null;
        NativeServiceCoordinator.Action action = NativeServiceCoordinator.completeStart(
                session, token, created != null, SystemClock.elapsedRealtime());
        // A late session is kept as the resource too, so that drive() stops it.
        if (created != null) resource = created;
        // The command learns of a failed start at once; the retry follows the backoff.
        if (action == NativeServiceCoordinator.Action.RETRY) {
            STATUS.publish(command, NativeServiceStatus.Phase.FAILED);
        }
        drive();
    }

    private void stopFinished(SessionResource stopped, long token, long generation, boolean closed) {
        // A cleanup that did not finish is reported under the command that caused the stop.
        if (!closed) STATUS.publish(generation, NativeServiceStatus.Phase.FAILED);
        session.stopCompleted(token);
        if (resource == stopped) resource = null;
        drive();
    }

    private void networkChanged() {
        Network best = chooseNetwork();
        if (Objects.equals(best, network)) return;
        // The running session is stopped and, if still wanted, started on the new network,
        // whichever egress it had selected.
        network = best;
        session.networkChanged(best != null);
        drive();
    }

    /** The Naive fallback after each sample: a lapsed lane, a newer lease, a start, a switch. */
    private void naiveStep(TransportMetrics sample) {
        SessionResource current = resource;
        // A session whose owner mode allows no reserve never starts a Naive lane.
        if (current == null || current.stopping || running != this || !current.reserveAllowed) return;
        long now = SystemClock.elapsedRealtime();
        NativeNaiveSession naive = current.naive();
        if (naive != null && !naive.isAvailable(System.currentTimeMillis(), now)) {
            // The core lets go of the lane first; a lane it keeps bound stays.
            NativeNaiveExpiryDecision.Action action = NativeNaiveExpiryDecision.decide(
                    current.egress.selected(), !new NativeNaiveBinder().unbind(current.handle));
            if (action == NativeNaiveExpiryDecision.Action.CLOSE_STANDBY) {
                retireNaive(current, now);
            } else if (action == NativeNaiveExpiryDecision.Action.QUARANTINE_SELECTED) {
                failClosed(current, now);
            }
            return;
        }
        NaiveLeasePublication.Snapshot latest = NaiveLeasePublication.latest();
        // A newer committed lease renews the bound session or replaces it.
        if (naive != null && latest != null && latest.version > current.leaseVersion) {
            current.rebind.markUnbound(current.token, now);
        }
        boolean failing = awgFailing(current, sample.getEpoch());
        if (failing) fallBack(current, now);
        // Naive-only starts the lane with the session, not once AWG fails.
        NativeNaiveRebindState.Attempt attempt = failing || naive != null
                || current.mode == OwnerReservePolicy.Mode.NAIVE_ONLY
                ? current.rebind.begin(current.token, now) : null;
        if (attempt == null) return;
        current.leaseVersion = latest == null ? 0L : latest.version;
        Network on = network;
        worker.execute(() -> naiveTask(current, on, attempt, sample.getEpoch()));
    }

    /**
     * On the worker: the stored lease renews the bound Naive session in place, or starts one that
     * passes NaiveRotationProbe; naiveDone binds it.
     */
    private void naiveTask(SessionResource current, Network on,
            NativeNaiveRebindState.Attempt attempt, long epoch) {
        NativeNaiveSession started = null;
        boolean ready = false;
        long wall = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        try (NaiveProfileVerifier.Lease lease = AutomaticNaiveProfile.createStore(this)
                .loadCurrent(wall / 1000L).orElseThrow(() -> new IOException("no Naive lease"))) {
            NativeNaiveSession bound = current.naive();
            // Only a lease that may replace the bound session starts another one.
            ready = bound != null && (bound.renewVerifiedLease(lease, wall, now)
                    || !bound.mayReplace(lease, wall));
            if (!ready) {
                started = NativeNaiveSession.start(this, on,
                        new File(getApplicationInfo().nativeLibraryDir), getFilesDir(), lease,
                        wall, now);
                NaiveRotationProbe.verify(started.localSocksCredentials(),
                        new NativeStartAttempt(current.token));
                ready = true;
            }
        } catch (Exception | LinkageError error) {
            ErrorReporting.record(SafeError.Operation.naive_start, SafeError.Protocol.naive, error);
            if (error instanceof NativeNaiveSession.StartupCleanupException) {
                started = ((NativeNaiveSession.StartupCleanupException) error).retained;
            }
        }
        NativeNaiveSession result = started;
        boolean verified = ready;
        NativeNaiveTaskDelivery.postOrCleanup(main::post,
                () -> naiveDone(current, attempt, result, verified, epoch), () -> {
                    current.retire(result);
                    current.closeRetired();
                });
    }

    /** Binds a started session for the current attempt; the session it replaces retires. */
    private void naiveDone(SessionResource current, NativeNaiveRebindState.Attempt attempt,
            NativeNaiveSession started, boolean ready, long epoch) {
        long now = SystemClock.elapsedRealtime();
        boolean installed = false;
        try {
            installed = ready && !current.stopping && current.rebind.isCurrent(attempt)
                    && (started == null || started.isAvailable(System.currentTimeMillis(), now)
                    && new NativeNaiveBinder().bind(current.handle, started.localSocksCredentials())
                    && current.adopt(started));
        } catch (NativeConfigEncoder.EncodingException | IllegalStateException refused) {
            ErrorReporting.record(SafeError.Operation.naive_start, SafeError.Protocol.naive,
                    refused);
        }
        current.rebind.complete(attempt, installed, now);
        if (!installed) {
            current.retire(started);
        } else if (started != null && current.egress == null) {
            current.egress = new NativeEgressHealthController(current.awg, current.awg,
                    started.endpointId(), started.endpointIp(),
                    code -> NativeBridge.selectEgress(current.handle, code),
                    current.mode == OwnerReservePolicy.Mode.NAIVE_ONLY);
            if (current.egress.activateNetwork(current.generation(), true, now)
                    == NativeEgressHealthController.Result.FAIL_CLOSED) failClosed(current, now);
        }
        if (installed && awgFailing(current, epoch)) fallBack(current, now);
        NativeNaiveTaskDelivery.executeOrRun(worker::execute, current::closeRetired);
    }

    /** Health of the measured egress; a recovered AWG ends the Naive fallback. */
    private void naiveHealth(SessionResource measured, boolean healthy, TransportMetrics current) {
        NativeEgressHealthController egress = measured.egress;
        if (measured != resource || measured.stopping || egress == null) return;
        long now = SystemClock.elapsedRealtime();
        NativeNaiveSession naive = measured.naive();
        NativeEgressHealthController.Result result = egress.recordHealth(measured.generation(),
                current.getProtocol() == TransportMetrics.Protocol.NAIVE
                        ? NativeFallbackCoordinator.Egress.NAIVE
                        : NativeFallbackCoordinator.Egress.AWG,
                healthy, naive != null && naive.isAvailable(System.currentTimeMillis(), now), now);
        // The core commits AWG only once it answers again.
        if (result != NativeEgressHealthController.Result.FAIL_CLOSED
                && egress.canRestore(measured.generation())) {
            result = egress.restoreAWG(measured.generation(),
                    () -> NativeBridge.restoreAWG(measured.handle, current.getEpoch()), now);
        }
        if (result == NativeEgressHealthController.Result.AWG_RESTORED) retireNaive(measured, now);
        if (result == NativeEgressHealthController.Result.FAIL_CLOSED) failClosed(measured, now);
    }

    /** A required fallback that the core's current AWG demand still allows. */
    private boolean awgFailing(SessionResource current, long epoch) {
        return fallbackDemand.required() && NativeAwgEvidence.stillAllows(false,
                NativeBridge.awgDemandMillis(current.handle, epoch));
    }

    /** Switches a failing AWG to the bound Naive session. */
    private void fallBack(SessionResource current, long now) {
        if (current.naive() != null
                && current.egress.selected() == NativeFallbackCoordinator.Egress.AWG
                && current.egress.activateConfirmedFallback(current.generation(), now)
                == NativeEgressHealthController.Result.FAIL_CLOSED) {
            failClosed(current, now);
        }
    }

    /** Unbinds the Naive session and closes it on the worker; the next failure starts anew. */
    private void retireNaive(SessionResource current, long now) {
        new NativeNaiveBinder().unbind(current.handle);
        current.adopt(null);
        current.rebind.markUnbound(current.token, now);
        NativeNaiveTaskDelivery.executeOrRun(worker::execute, current::closeRetired);
    }

    /** A terminal egress fails the session, which stops and starts again. */
    private void failClosed(SessionResource current, long now) {
        session.failed(current.token, now);
        drive();
    }

    /** The usable non-VPN network that UnderlyingNetworkChoice prefers, or null. */
    private Network chooseNetwork() {
        Network best = null;
        boolean bestValidated = false;
        for (Network candidate : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            if (capabilities == null
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }
            boolean validated =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (best == null || UnderlyingNetworkChoice.prefer(validated, bestValidated,
                    candidate.equals(network), best.equals(network),
                    candidate.getNetworkHandle(), best.getNetworkHandle())) {
                best = candidate;
                bestValidated = validated;
            }
        }
        return best;
    }

    private void showNotification() {
        if (foreground) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        }
    }

    private Notification notification() {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_quick_vpn)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(foregroundText)
                .setOngoing(true)
                .build();
    }

    static void runStartTask(NativeVpnService service, NativeStartAttempt attempt, long token,
            Network network, byte[] identity, TunGuard guard) {
        attempt.enter();
        SessionResource created = null;
        try {
            created = service.startSession(attempt, token, network, identity, guard);
        } catch (InterruptedException cancelled) {
            // Cancelled by a stop; nothing to report.
        } catch (Exception | LinkageError error) {
            ErrorReporting.record(SafeError.Operation.native_start, SafeError.Protocol.awg, error);
        } finally {
            Arrays.fill(identity, (byte) 0);
            // Only a created session keeps the interface.
            if (created == null) guard.close();
            attempt.leave();
        }
        SessionResource result = created;
        service.main.post(() -> service.startFinished(token, result));
    }

    /** graceful is false only for the stop run by onDestroy, which needs no report back. */
    static void runStopTask(NativeVpnService service, SessionResource resource, long token,
            long generation, boolean graceful) {
        boolean closed = resource.close();
        if (graceful) service.main.post(() -> service.stopFinished(resource, token, generation, closed));
    }

    private SessionResource startSession(NativeStartAttempt attempt, long token, Network network,
            byte[] identity, TunGuard guard) throws Exception {
        StoredProfile profile = new EncryptedProfileStore(this).load()
                .orElseThrow(() -> new IOException("no stored profile"));
        byte[] config = profile.getConfigBytes();
        Config parsed;
        try {
            // Only the profile the adapter hashed is started.
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(config), identity)) {
                throw new IOException("profile changed");
            }
            parsed = ProfileImporter.parseAndValidate(config);
        } finally {
            Arrays.fill(config, (byte) 0);
        }
        RoutingSettings routing = new RoutingPreferences(this).load();
        // Without a usable routing catalogue the core runs in full mode.
        byte[] encoded = NativeConfigEncoder.encode(profile, routing,
                RoutingCatalogSync.current(this), System.currentTimeMillis() / 1000L,
                Collections.emptyList(), VPN_DOH, DIRECT_DOH);
        try {
            attempt.check();
            Builder builder = new Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(parsed.getInterface().getMtu().orElse(0))
                    .setUnderlyingNetworks(new Network[] {network})
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0);
            for (InetNetwork address : parsed.getInterface().getAddresses()) {
                builder.addAddress(address.getAddress(), address.getMask());
            }
            for (String excluded : Awg31TransportAdapter.excludedApplications(this, routing)) builder.addDisallowedApplication(excluded);
            // establish() gives null while the VPN consent is missing.
            if (!guard.adopt(builder.establish())) throw new IOException("VPN interface missing");
            attempt.check();
            AndroidSocketProtector protector = new AndroidSocketProtector(this, network);
            long namespace = NativeBridge.createDnsNamespace();
            long handle = NativeBridge.start(NativeBridge.EGRESS_AWG, encoded, protector, namespace);
            byte[] publicKey = parsed.getInterface().getKeyPair().getPublicKey().getBytes();
            SessionResource created = new SessionResource(token, handle, namespace, protector,
                    guard, parsed.getPeers().get(0).getEndpoint().get().getHost(),
                    OwnerReservePreferences.forKey(this, publicKey),
                    OwnerReservePreferences.allowed(this, publicKey));
            if (handle <= 0L) {
                created.close();
                throw new IOException("native core refused the session: " + handle);
            }
            // A cancel that came first destroys the session here.
            attempt.protect(created::close);
            attempt.check();
            return created;
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /** Owns the TUN descriptor of one start; once closed it keeps none. */
    public static final class TunGuard {
        private ParcelFileDescriptor tun;
        private boolean closed;

        synchronized boolean adopt(ParcelFileDescriptor established) {
            tun = established;
            // An interface established after close() is closed at once.
            if (closed) close();
            return tun != null;
        }

        synchronized boolean close() {
            closed = true;
            try {
                if (tun != null) tun.close();
                tun = null;
                return true;
            } catch (IOException failure) {
                return false;
            }
        }
    }

    /** One running core session and what it owns; close() may run more than once. */
    public static final class SessionResource {
        final long token;
        final long handle;
        private final long namespace;
        private final AndroidSocketProtector protector;
        private final TunGuard tun;
        /** The AWG endpoint's address. */
        final String awg;
        /** The owner's reserve mode for the profile's key, and whether it allows a Naive lane. */
        final OwnerReservePolicy.Mode mode;
        final boolean reserveAllowed;
        /** Set on the main thread once its stop task is handed off. */
        boolean stopping;
        private boolean nativeClosed;
        // The Naive fallback: its egress controller and rebinds (main thread), the lease version
        // last taken, the bound session and the retired ones.
        final NativeNaiveRebindState rebind = new NativeNaiveRebindState();
        volatile NativeEgressHealthController egress;
        long leaseVersion;
        private NativeNaiveSession naive;
        private final Queue<NativeNaiveSession> retired = new ConcurrentLinkedQueue<>();

        SessionResource(long token, long handle, long namespace, AndroidSocketProtector protector,
                TunGuard tun, String awg, OwnerReservePolicy.Mode mode, boolean reserveAllowed) {
            this.token = token;
            this.handle = handle;
            this.namespace = namespace;
            this.protector = protector;
            this.tun = tun;
            this.awg = awg;
            this.mode = mode;
            this.reserveAllowed = reserveAllowed;
            rebind.activate(token, false, SystemClock.elapsedRealtime());
        }

        synchronized boolean close() {
            // The bound Naive session and the retired ones close second and third.
            return NativeCleanupSequence.close(this::closeNative, this::closeBound,
                    this::closeRetired, tun::close);
        }

        /** The egress controller's network generation: each session is one network's. */
        String generation() {
            return Long.toString(token);
        }

        synchronized NativeNaiveSession naive() {
            return naive;
        }

        /** Binds next in place of the bound session, which retires; false once closed. */
        synchronized boolean adopt(NativeNaiveSession next) {
            if (nativeClosed) return false;
            retire(naive);
            naive = next;
            return true;
        }

        void retire(NativeNaiveSession session) {
            if (session != null) retired.add(session);
        }

        /** Closes the retired sessions without the lock; one that fails stays for the next call. */
        boolean closeRetired() {
            retired.removeIf(SessionResource::closed);
            return retired.isEmpty();
        }

        private boolean closeBound() {
            if (egress != null) egress.close();
            if (naive != null && closed(naive)) naive = null;
            return naive == null;
        }

        private static boolean closed(NativeNaiveSession session) {
            try {
                session.close();
                return true;
            } catch (IOException failed) {
                return false;
            }
        }

        private boolean closeNative() {
            if (!nativeClosed) {
                protector.invalidate();
                if (handle > 0L) NativeBridge.stop(handle);
                if (namespace > 0L) NativeBridge.closeDnsNamespace(namespace);
                nativeClosed = true;
            }
            return true;
        }
    }
}
