/*
 * Runs the app's native transport under Robolectric against a local control plane and a Naive
 * proxy child process, and checks when the Naive lane starts, when it is kept and when it stops.
 * The server and the proxy start once per class, and the proxy's port is written into the server's
 * Naive settings so that issued leases point at it. Each test first enrolls and saves a managed
 * profile. It then brings the tunnel up either through the adapter alone or through
 * TunnelController, and fails AWG by silencing the peer while advancing the main looper's clock
 * between metric samples. The After hook makes the peer answer again and waits until no
 * libnaive.so child remains and the service reports STOPPED, so nothing carries over into the next
 * test.
 */
package com.torsanex.app.transport.nativecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.bootstrap.AutomaticNaiveProfile;
import com.torsanex.app.connection.ConnectionPhase;
import com.torsanex.app.connection.TunnelController;
import com.torsanex.app.owner.OwnerReservePolicy;
import com.torsanex.app.owner.OwnerReservePreferences;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.transport.TransportMetrics;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.controlplane.ControlPlane;
import stub.controlplane.NaiveProxy;
import stub.nativecore.AwgPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class,
                DeviceHost.DeviceNetwork.class, DeviceHost.Descriptor.class,
                DeviceHost.Connectivity.class})
public class NaiveFallbackTest {
    private static ControlPlane server;
    private static NaiveProxy proxy;
    private final Context context = RuntimeEnvironment.getApplication();
    private final EncryptedProfileStore profiles = new EncryptedProfileStore(context);
    private NativePacketTransportAdapter adapter;
    private TunnelController controller;

    @BeforeClass
    public static void startServers() throws Exception {
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        proxy = new NaiveProxy(server.naive.domain, server.naive::accepts);
        proxy.start();
        // The proxy's port is only known once it listens, so it is assigned after start; leases
        // issued from then on carry it.
        server.naive.port = proxy.port();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        proxy.stop();
        server.stop();
    }

    @Before
    public void enroll() throws Exception {
        DeviceHost.boot();
        // attempt().get() blocks until enrollment finishes; the saved profile is the one that
        // connect and the controller later load.
        profiles.save(new AutomaticEnrollment(context).attempt().get());
    }

    /** A Naive lease of leaseSeconds, the tunnel up on AWG through the adapter alone. */
    private void connect(long leaseSeconds) throws Exception {
        server.naive.lifetime = leaseSeconds;
        AutomaticNaiveProfile.refresh(context);
        // The adapter gets a listener that ignores state changes; the tests read state through
        // getMetrics instead.
        adapter = new NativePacketTransportAdapter(context, state -> { });
        StoredProfile profile = profiles.load().get();
        // adapter.connect blocks, so it runs on its own thread while the test thread waits through
        // DeviceHost.runUntil for up to 20 s.
        Future<?> connected = Executors.newSingleThreadExecutor().submit(() -> {
            adapter.connect(profile);
            return null;
        });
        assertTrue(DeviceHost.runUntil(connected::isDone, 20_000));
        // get rethrows any exception from connect, wrapped in ExecutionException, so a connect
        // that failed does not pass just because isDone became true.
        connected.get();
    }

    @After
    public void disconnect() throws Exception {
        // -1 ends any silence left by a test, so the next test starts with an AWG peer that
        // answers.
        AwgPeer.silentFor(-1);
        // Tests that went through the controller disconnect it; tests that used connect alone stop
        // the adapter directly.
        if (controller != null) controller.disconnect();
        else adapter.requestStop();
        // Waiting for both conditions keeps a Naive process or a running service from leaking into
        // the next test.
        assertTrue(DeviceHost.runUntil(() -> naivePids().isEmpty() && NativeVpnService.status()
                .snapshot().phase == NativeServiceStatus.Phase.STOPPED, 15_000));
    }

    @Test
    public void silentAwgFallsBackToNaiveAndTheHealthCycleRestoresAwgWhenItAnswers()
            throws Exception {
        // "Только AWG" saved on a non-owner device changes nothing: its key gets AUTO.
        OwnerReservePreferences.save(context, OwnerReservePolicy.Mode.AWG_ONLY);
        // A 12-hour lease cannot expire during this test.
        server.naive.lifetime = 12 * 3600;
        AutomaticNaiveProfile.refresh(context);
        controller = new TunnelController(context);
        controller.connect();
        // clockRunsUntil is used so that work scheduled on the main looper comes due as real time
        // passes, which the controller's health cycle needs.
        assertTrue(clockRunsUntil(() -> controller.getStatus().getPhase()
                == ConnectionPhase.INTERNET_CONFIRMED, 30_000));
        // Only the controller's health cycle samples the transport and hands it data health.
        AwgPeer.silentFor(40_000);
        // egress() reads the core without handing it a sample, so only the controller's samples
        // can cause the switch.
        assertTrue(clockRunsUntil(() -> egress() == NativeBridge.EGRESS_NAIVE, 60_000));
        // Exactly one Naive process serves the lane.
        assertEquals(1, naivePids().size());
        AwgPeer.silentFor(-1);
        // Once AWG answers again, the health cycle ends the Naive process and the core's egress
        // returns to AWG.
        assertTrue(clockRunsUntil(() -> naivePids().isEmpty(), 40_000));
        assertEquals(NativeBridge.EGRESS_AWG, egress());
    }

    @Test
    public void newerLeaseRenewsTheRunningNaiveLane() throws Exception {
        // A 10-second lease; the test later advances the clock past it.
        connect(10);
        // Naive is selected once the process passed readiness, NaiveRotationProbe's CONNECT through
        // it reached the replacement and the core took its binding.
        failAwg();
        assertTrue(DeviceHost.runUntil(() -> protocol() == TransportMetrics.Protocol.NAIVE, 20_000));
        TransportMetrics onNaive = adapter.getMetrics();
        List<Long> process = naivePids();
        assertEquals(1, process.size());

        // A newer lease renews the running one: the lane outlives the first lease, same process
        // and tunnel.
        server.naive.lifetime = 12 * 3600;
        new EncryptedProfileStore(context, "naive-lease-v1.bin").clear();
        AutomaticNaiveProfile.refresh(context);
        // Each getMetrics call hands the service a sample, unlike egress().
        adapter.getMetrics();
        // A condition that is never true makes runUntil a plain wait of its full timeout.
        DeviceHost.runUntil(() -> false, 1_000);
        // Idling 11 s moves the looper clock past the end of the first 10-second lease, so the
        // lane survives only if the newer lease took its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        adapter.getMetrics();
        DeviceHost.runUntil(() -> false, 300);
        TransportMetrics renewed = adapter.getMetrics();
        assertEquals(TransportMetrics.Protocol.NAIVE, renewed.getProtocol());
        // The unchanged session, epoch and process id list show that the lease was renewed in
        // place rather than by a new lane.
        assertEquals(onNaive.getSession(), renewed.getSession());
        assertEquals(onNaive.getEpoch(), renewed.getEpoch());
        assertEquals(process, naivePids());
    }

    @Test
    public void foreignOrExpiredLeaseStartsNothing() throws Exception {
        connect(10);
        // A profile with another key makes the stored lease foreign.
        StoredProfile managed = profiles.load().get();
        // Only the first PrivateKey line of the enrolled config text is replaced; every other
        // setting stays as enrolled.
        profiles.save(new StoredProfile("imported", new String(managed.getConfigBytes(),
                StandardCharsets.US_ASCII).replaceFirst("PrivateKey = .*",
                "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=")
                .getBytes(StandardCharsets.US_ASCII)));
        failAwg();
        DeviceHost.runUntil(() -> false, 1_000);
        // With AWG failing, a foreign lease still starts no Naive process.
        assertTrue(naivePids().isEmpty());

        profiles.save(managed);
        // A 2-second lease, followed by more than 2 s of real sleep, is already expired when the
        // next attempt comes.
        server.naive.lifetime = 2;
        new EncryptedProfileStore(context, "naive-lease-v1.bin").clear();
        AutomaticNaiveProfile.refresh(context);
        Thread.sleep(2_100);
        // Past the retry backoff of the first attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        adapter.getMetrics();
        DeviceHost.runUntil(() -> false, 1_000);
        assertTrue(naivePids().isEmpty());
        // With no usable lease, the transport stays on AWG.
        assertEquals(TransportMetrics.Protocol.AWG, protocol());
    }

    /** Two samples 6 s apart from an AWG server silent for 40 s. */
    private void failAwg() {
        AwgPeer.silentFor(40_000);
        adapter.getMetrics();
        // The two samples are 6 s apart on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        adapter.getMetrics();
    }

    private TransportMetrics.Protocol protocol() {
        return adapter.getMetrics().getProtocol();
    }

    /** The core's selected egress, read without handing the service a sample. */
    private static long egress() {
        long[] metrics = NativeVpnService.metrics();
        // Any array length other than 7 is read as egress 0, which matches neither EGRESS_NAIVE
        // nor EGRESS_AWG in the tests above.
        return metrics.length == 7 ? metrics[NativeBridge.METRICS_EGRESS_INDEX] : 0L;
    }

    /** runUntil with the device's clock kept up with the wall clock. */
    private static boolean clockRunsUntil(BooleanSupplier done, long timeoutMillis)
            throws InterruptedException {
        // wall is the offset between wall time and device uptime at the start. On each poll,
        // behind is how far uptime has fallen behind that offset, and the looper is idled by that
        // amount. For example, offset 900 with wall 1500 and uptime 100 gives behind 500, so 500
        // ms are idled. A behind of zero or less idles nothing.
        long wall = System.currentTimeMillis() - SystemClock.uptimeMillis();
        return DeviceHost.runUntil(() -> {
            long behind = System.currentTimeMillis() - wall - SystemClock.uptimeMillis();
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            return done.getAsBoolean();
        }, timeoutMillis);
    }

    private static List<Long> naivePids() {
        // Walks every descendant of the test JVM and keeps those whose command path ends in
        // /libnaive.so; a process with no readable command is left out.
        return ProcessHandle.current().descendants().filter(child -> child.info().command()
                .map(command -> command.endsWith("/libnaive.so")).orElse(false))
                .map(ProcessHandle::pid).collect(Collectors.toList());
    }
}
