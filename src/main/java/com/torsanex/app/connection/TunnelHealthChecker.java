/*
 * Decides whether this app's own VPN tunnel is carrying traffic. The public check method first
 * finds the VPN network owned by this process, scanning existing networks and then waiting on a
 * network callback. It then runs two HTTPS control probes in parallel on a two-thread pool bound
 * to that network, and polls them until they finish or a shared 6 s deadline passes. After that it
 * watches the transport's byte counters and handshake time until the same deadline, and hands the
 * deltas to HealthAssessment for an Outcome. Each ProbeCall keeps one measurement under a lock,
 * because its worker thread, the poll loop, the deadline snapshot and cancel can all race to
 * record it. The handshakeVerified and dataVerified callbacks each run at most once per call.
 */
package com.torsanex.app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import com.torsanex.app.transport.TransportAdapter;
import com.torsanex.app.transport.TransportMetrics;
import com.torsanex.core.HealthAssessment;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public final class TunnelHealthChecker {
    /**
     * Bounds only the callback wait in waitForVpnNetwork, which is used when the scan of
     * already-known networks finds no owned VPN.
     */
    private static final int NETWORK_WAIT_MILLIS = 4000;
    /**
     * One deadline shared by every probe and by the later byte-counter loop, which reuses it as
     * dataDeadline. The 4.5 s connect and read timeouts below can add up past it, so the deadline
     * snapshot, not the socket, ends a slow probe.
     */
    private static final int PROBE_TOTAL_TIMEOUT_MILLIS = 6000;
    private static final int CONNECT_TIMEOUT_MILLIS = 4500;
    private static final int READ_TIMEOUT_MILLIS = 4500;
    /**
     * Passed as the maximum age to HealthAssessment.isHandshakeFresh and evaluate; the age rule
     * itself lives there.
     */
    private static final long MAXIMUM_HANDSHAKE_AGE_SECONDS = 180L;
    /** The probe addresses are settings (system properties); the defaults are public. */
    private static final Probe[] CONTROL_PROBES = new Probe[]{
        new Probe(System.getProperty("torsanex.probe.generate204", "https://8.8.8.8/generate_204"), 204),
        new Probe(System.getProperty("torsanex.probe.trace", "https://1.1.1.1/cdn-cgi/trace"), 200)
    };
    /**
     * May be null when the system service is unavailable; waitForVpnNetwork then returns null and
     * check reports a missing VPN network.
     */
    private final ConnectivityManager connectivityManager;
    /**
     * Core and maximum size both equal the probe count, and a SynchronousQueue holds no tasks. A
     * submit that finds every thread still busy, for example with a probe from an earlier check,
     * is therefore rejected at once instead of queued. Daemon threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor probeExecutor = new ThreadPoolExecutor(
        CONTROL_PROBES.length,
        CONTROL_PROBES.length,
        0L,
        TimeUnit.MILLISECONDS,
        new SynchronousQueue<Runnable>(),
        task -> {
            Thread thread = new Thread(task, "VpnControlProbe");
            thread.setDaemon(true);
            return thread;
        }
    );

    public TunnelHealthChecker(Context context) {
        // getSystemService can return null, which is handled in waitForVpnNetwork.
        connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public HealthResult check(TransportAdapter transport, BooleanSupplier cancelled, Runnable handshakeVerified)
        throws Exception {
        // Same check with a data callback that does nothing.
        return check(transport, cancelled, handshakeVerified, ignored -> { });
    }

    /**
     * Throws InterruptedException when cancelled or interrupted while probes are polled, and
     * StalePathException when the metrics path changed during the check. Cancellation during the
     * later byte-counter loop only ends that loop early; it does not throw.
     */
    public HealthResult check(
        TransportAdapter transport,
        BooleanSupplier cancelled,
        Runnable handshakeVerified,
        Consumer<TransportMetrics> dataVerified
    )
        throws Exception {
        // Taken before the network wait, so the reported elapsed time includes that wait.
        long cycleStartedAt = SystemClock.elapsedRealtime();
        Network network = waitForVpnNetwork(cancelled);
        if (network == null) {
            return HealthResult.vpnNetworkMissing(elapsedSince(cycleStartedAt));
        }
        // Snapshotted before any probe starts, so probe traffic itself counts toward the received
        // and transmitted deltas.
        TransportMetrics before = transport.getMetrics();
        List<ProbeCall> probeCalls = new ArrayList<>(CONTROL_PROBES.length);
        List<Future<Boolean>> probes = new ArrayList<>(CONTROL_PROBES.length);
        long probeDeadline = SystemClock.elapsedRealtime() + PROBE_TOTAL_TIMEOUT_MILLIS;
        for (int index = 0; index < CONTROL_PROBES.length; index++) {
            ProbeCall probeCall = new ProbeCall(network, CONTROL_PROBES[index], index, probeDeadline);
            probeCalls.add(probeCall);
            try {
                // On rejection, a completed false future is added so probes and probeCalls keep
                // matching indexes. The ProbeCall is marked worker_busy, which later makes
                // hasConclusiveDataHealth inconclusive.
                probes.add(probeExecutor.submit(probeCall));
            } catch (RejectedExecutionException exception) {
                probeCall.markWorkerBusy();
                probes.add(CompletableFuture.completedFuture(false));
            }
        }
        boolean dataConfirmed = false;
        try {
            // Polls every 50 ms. Successes are read from each ProbeCall's measurement rather than
            // its future, because finish records the measurement before the future completes.
            while (SystemClock.elapsedRealtime() < probeDeadline) {
                // The finally block below still runs, so in-flight probes are cancelled and
                // disconnected before the exception leaves.
                if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                boolean probesComplete = true;
                int probeSuccesses = 0;
                for (int index = 0; index < probeCalls.size(); index++) {
                    ProbeMeasurement measurement = probeCalls.get(index).getMeasurement();
                    if (measurement != null && measurement.isSuccess()) {
                        probeSuccesses++;
                    }
                    probesComplete &= probes.get(index).isDone();
                }
                if (!dataConfirmed && probeSuccesses > 0) {
                    TransportMetrics current = transport.getMetrics();
                    // Asked only after at least one probe succeeded, with wall-clock seconds. Once
                    // it confirms, dataVerified gets the current metrics and is never called again
                    // in this check.
                    if (InitialDataReadiness.confirmed(
                        before,
                        current,
                        probeSuccesses,
                        System.currentTimeMillis() / 1000L
                    )) {
                        dataConfirmed = true;
                        dataVerified.accept(current);
                    }
                }
                // Rejected probes already hold completed futures, so they never hold this loop
                // open.
                if (probesComplete) {
                    break;
                }
                Thread.sleep(50L);
            }
        } finally {
            // Snapshot comes before cancel for each probe. A probe still running past the deadline
            // is thus recorded as timeout, while one cut short by an early exit before the
            // deadline falls through to cancel and is recorded as cancelled. cancel(true) also
            // interrupts the worker thread.
            for (int index = 0; index < probes.size(); index++) {
                ProbeCall probeCall = probeCalls.get(index);
                Future<Boolean> probe = probes.get(index);
                probeCall.snapshotAtDeadline(probeDeadline);
                if (probe != null && !probe.isDone()) {
                    probeCall.cancel();
                    probe.cancel(true);
                }
            }
        }

        List<ProbeMeasurement> probeMeasurements = new ArrayList<>(probeCalls.size());
        int successfulProbes = 0;
        for (ProbeCall probeCall : probeCalls) {
            ProbeMeasurement measurement = probeCall.getMeasurement();
            // Fills any probe still without a result with cancelled or io, so probeMeasurements
            // has exactly one entry per probe, in probe order.
            if (measurement == null) {
                measurement = probeCall.completeMissingMeasurement();
            }
            probeMeasurements.add(measurement);
            if (measurement.isSuccess()) {
                successfulProbes++;
            }
        }

        // Equal to probeDeadline, so if the probes used the whole 6 s this loop runs zero times
        // and after is the single sample taken just above.
        long dataDeadline = probeDeadline;
        TransportMetrics after = transport.getMetrics();
        boolean handshakeConfirmed = false;
        while (!cancelled.getAsBoolean() && SystemClock.elapsedRealtime() < dataDeadline) {
            long handshakeClock = System.currentTimeMillis() / 1000L;
            // The in-loop handshake callback is only for AWG; other non-NAIVE protocols get it
            // after the loop.
            if (!handshakeConfirmed
                && after.getProtocol() == TransportMetrics.Protocol.AWG
                && HealthAssessment.isHandshakeFresh(
                    after.getLatestHandshakeEpochSeconds(), handshakeClock, MAXIMUM_HANDSHAKE_AGE_SECONDS)) {
                handshakeConfirmed = true;
                handshakeVerified.run();
            }
            boolean naive = after.getProtocol() == TransportMetrics.Protocol.NAIVE;
            // NAIVE has no handshake to test. The loop ends early only when both counters grew;
            // for example rx 1000→1400 with tx 500→500 keeps polling every 250 ms.
            if ((naive || HealthAssessment.isHandshakeFresh(
                    after.getLatestHandshakeEpochSeconds(),
                    handshakeClock,
                    MAXIMUM_HANDSHAKE_AGE_SECONDS)) &&
                after.getReceivedBytes() > before.getReceivedBytes() &&
                after.getTransmittedBytes() > before.getTransmittedBytes()
            ) {
                break;
            }
            Thread.sleep(250L);
            after = transport.getMetrics();
        }
        long handshakeClock = System.currentTimeMillis() / 1000L;
        // Thrown before any outcome is built; handshakeVerified may already have run inside the
        // loop.
        if (!before.samePath(after)) {
            throw new StalePathException();
        }
        boolean naive = after.getProtocol() == TransportMetrics.Protocol.NAIVE;
        // Covers non-AWG handshake protocols, and AWG when the loop never ran or was cancelled,
        // still at most once because of handshakeConfirmed.
        if (!handshakeConfirmed
            && !naive
            && HealthAssessment.isHandshakeFresh(
                after.getLatestHandshakeEpochSeconds(),
                handshakeClock,
                MAXIMUM_HANDSHAKE_AGE_SECONDS)) {
            handshakeVerified.run();
        }
        // Clamped at zero, so counters that went backwards (before 900, after 200) count as no
        // data, not a negative delta.
        long receivedDelta = Math.max(0L, after.getReceivedBytes() - before.getReceivedBytes());
        long transmittedDelta = Math.max(0L, after.getTransmittedBytes() - before.getTransmittedBytes());
        long handshakeAge = handshakeAgeSeconds(after.getLatestHandshakeEpochSeconds(), handshakeClock);
        // NAIVE results are judged without any handshake time; other protocols pass the handshake
        // time and age limit as well.
        HealthAssessment.Outcome outcome = naive
            ? HealthAssessment.evaluateProxy(
                successfulProbes,
                CONTROL_PROBES.length,
                receivedDelta,
                transmittedDelta
            )
            : HealthAssessment.evaluate(
                after.getLatestHandshakeEpochSeconds(),
                handshakeClock,
                MAXIMUM_HANDSHAKE_AGE_SECONDS,
                successfulProbes,
                CONTROL_PROBES.length,
                receivedDelta,
                transmittedDelta
            );
        // vpnNetworkFound is always true on this path; dataMoved needs both directions to have
        // grown.
        return new HealthResult(
            outcome,
            successfulProbes,
            CONTROL_PROBES.length,
            true,
            receivedDelta > 0L && transmittedDelta > 0L,
            elapsedSince(cycleStartedAt),
            handshakeAge,
            receivedDelta,
            transmittedDelta,
            probeMeasurements,
            naive,
            after
        );
    }

    private static long elapsedSince(long startedAt) {
        // Clamped so a negative difference is never reported.
        return Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
    }

    /**
     * Returns -1 when no handshake is recorded (value ≤ 0), 0 for a timestamp at or after now,
     * otherwise the difference; latest 1000 and now 1045 give 45.
     */
    private static long handshakeAgeSeconds(long latestEpochSeconds, long nowEpochSeconds) {
        if (latestEpochSeconds <= 0L) {
            return -1L;
        }
        if (latestEpochSeconds >= nowEpochSeconds) {
            return 0L;
        }
        return nowEpochSeconds - latestEpochSeconds;
    }

    /**
     * SocketTimeoutException is tested before the other IOException subtypes; every other
     * IOException maps to io.
     */
    static String probeIOExceptionReason(IOException ioException) {
        if (ioException instanceof SocketTimeoutException) {
            return ProbeMeasurement.REASON_TIMEOUT;
        }
        if (ioException instanceof SSLException) {
            return ProbeMeasurement.REASON_TLS;
        }
        return ProbeMeasurement.REASON_IO;
    }

    private Network waitForVpnNetwork(BooleanSupplier cancelled) throws InterruptedException {
        if (connectivityManager == null) {
            return null;
        }
        // A VPN already up is returned without registering a callback; cancellation is checked
        // between candidates.
        for (Network candidate : connectivityManager.getAllNetworks()) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            if (isOwnedVpnNetwork(connectivityManager.getNetworkCapabilities(candidate))) {
                return candidate;
            }
        }

        // compareAndSet keeps the first matching network even if both callbacks fire for several
        // networks, and the latch ends the wait.
        AtomicReference<Network> selected = new AtomicReference<>();
        CountDownLatch available = new CountDownLatch(1);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                consider(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (isOwnedVpnNetwork(capabilities)) {
                    selected.compareAndSet(null, network);
                    available.countDown();
                }
            }

            private void consider(Network network) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (isOwnedVpnNetwork(capabilities)) {
                    selected.compareAndSet(null, network);
                    available.countDown();
                }
            }
        };
        // A default NetworkRequest asks for NOT_VPN, so that capability must be removed for VPN
        // networks to match at all.
        NetworkRequest request = new NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build();
        connectivityManager.registerNetworkCallback(request, callback);
        try {
            long deadline = SystemClock.elapsedRealtime() + NETWORK_WAIT_MILLIS;
            // Waits in slices of at most 100 ms so cancellation is noticed quickly. It ends on a
            // match, on cancel, or once 4000 ms have passed, and then returns null unless a
            // network was selected and the check was not cancelled.
            while (!cancelled.getAsBoolean()) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L || available.await(Math.min(remaining, 100L), TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            return cancelled.getAsBoolean() ? null : selected.get();
        } finally {
            // Unregistered on every exit path, including interruption of await.
            connectivityManager.unregisterNetworkCallback(callback);
        }
    }

    private static boolean isOwnedVpnNetwork(NetworkCapabilities capabilities) {
        // Below API 30 any VPN-transport network is accepted; from 30 on, only one whose owner UID
        // is this process.
        return capabilities != null
            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            && (Build.VERSION.SDK_INT < 30 || capabilities.getOwnerUid() == android.os.Process.myUid());
    }

    private static boolean awaitProbe(
        Future<Boolean> probe,
        long deadline,
        BooleanSupplier cancelled
    ) throws InterruptedException {
        while (!cancelled.getAsBoolean()) {
            if (probe.isDone()) {
                try {
                    return probe.get();
                } catch (ExecutionException exception) {
                    return false;
                }
            }
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) {
                return false;
            }
            try {
                return probe.get(Math.min(remaining, 100L), TimeUnit.MILLISECONDS);
            } catch (TimeoutException exception) {
                // Keep polling so cancellation is checked again.
            } catch (ExecutionException exception) {
                return false;
            }
        }
        throw new InterruptedException("health check cancelled");
    }

    static boolean isTransportFailure(String reason) {
        // Only timeout and io count as transport failures; tls, http, cancelled and worker_busy do
        // not.
        return ProbeMeasurement.REASON_TIMEOUT.equals(reason) || ProbeMeasurement.REASON_IO.equals(reason);
    }

    /**
     * Runs one probe request. The measurement is written once by whichever path gets there first,
     * except that markWorkerBusy and a late deadline snapshot overwrite it.
     */
    private static final class ProbeCall implements Callable<Boolean> {
        private final Network network;
        private final Object stateLock = new Object();
        private final Probe probe;
        private final int index;
        private final long deadline;
        /**
         * Null until a result is recorded, and read and written only under stateLock.
         */
        private ProbeMeasurement measurement;
        private long startedAt = -1L;
        private long completedAt = -1L;
        /**
         * Volatile because call reads it without the lock between blocking steps.
         */
        private volatile boolean cancelled;
        /**
         * Volatile so cancel on the polling thread can disconnect a request that call is blocked
         * in.
         */
        private volatile HttpsURLConnection connection;

        private ProbeCall(Network network, Probe probe, int index, long deadline) {
            this.network = network;
            this.probe = probe;
            this.index = index;
            this.deadline = deadline;
        }

        @Override
        public Boolean call() {
            // Returns false when a result already exists, the probe was cancelled, or the shared
            // deadline has passed.
            if (!start()) {
                return false;
            }
            try {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return finish(false, ProbeMeasurement.REASON_CANCELLED);
                }
                // Appends a query parameter with the current elapsed time so each request URL
                // differs; a URL that already has a query gets "&" instead of "?".
                String separator = probe.url.contains("?") ? "&" : "?";
                URL url = new URL(probe.url + separator + "check=" + SystemClock.elapsedRealtime());
                // Opens the connection through the VPN network, not the default route. A non-HTTPS
                // probe setting fails this cast, and the RuntimeException branch then records io.
                HttpsURLConnection opened = (HttpsURLConnection) network.openConnection(url);
                // Published before any blocking call so cancel can disconnect it.
                connection = opened;
                opened.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                opened.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Redirects are not followed, so a 3xx reply is compared against the expected
                // status and recorded as http.
                opened.setInstanceFollowRedirects(false);
                opened.setUseCaches(false);
                opened.setRequestMethod("GET");
                opened.setRequestProperty("Cache-Control", "no-cache");
                opened.setRequestProperty("Connection", "close");
                opened.setRequestProperty("User-Agent", "Torsanex-StageA/0.1");
                int status = opened.getResponseCode();
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return finish(false, ProbeMeasurement.REASON_CANCELLED);
                }
                if (status != probe.expectedStatus) {
                    return finish(false, ProbeMeasurement.REASON_HTTP);
                }
                // Reads at most 512 bytes of the body in 256-byte chunks, stopping at end of
                // stream or on cancel. A 600-byte body is read as 256 + 256 and the rest is left
                // unread.
                try (InputStream input = opened.getInputStream()) {
                    byte[] buffer = new byte[256];
                    int remaining = 512;
                    while (!cancelled && remaining > 0) {
                        int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                        if (read < 0) {
                            break;
                        }
                        remaining -= read;
                    }
                }
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return finish(false, ProbeMeasurement.REASON_CANCELLED);
                }
                return finish(true, ProbeMeasurement.REASON_NONE);
            } catch (SocketTimeoutException exception) {
                return finish(false, TunnelHealthChecker.probeIOExceptionReason(exception));
            } catch (SSLException exception) {
                return finish(false, TunnelHealthChecker.probeIOExceptionReason(exception));
            } catch (IOException | RuntimeException exception) {
                if (exception instanceof IOException) {
                    return finish(
                        false,
                        TunnelHealthChecker.probeIOExceptionReason((IOException) exception)
                    );
                }
                return finish(false, ProbeMeasurement.REASON_IO);
            } finally {
                // Clears the field before disconnecting so a concurrent cancel does not act on a
                // closed connection. completeMissingMeasurement then guarantees a result even if
                // an Error escaped.
                HttpsURLConnection active = connection;
                connection = null;
                if (active != null) {
                    active.disconnect();
                }
                completeMissingMeasurement();
            }
        }

        /**
         * Sets startedAt, which durationAt needs. A probe that starts after the deadline is
         * recorded as timeout with zero duration and flagged cancelled so it does no network work.
         */
        private boolean start() {
            synchronized (stateLock) {
                if (measurement != null || cancelled) {
                    return false;
                }
                long now = SystemClock.elapsedRealtime();
                if (now >= deadline) {
                    measurement = timeoutMeasurement();
                    cancelled = true;
                    return false;
                }
                startedAt = now;
                return true;
            }
        }

        /**
         * The first recorded result wins and its success is returned. A cancel flag turns a late
         * success into cancelled, and finishing at or after the deadline records timeout. For
         * example, startedAt 1000, deadline 7000 and finishing at 7200 give a timeout of 6000 ms.
         */
        private boolean finish(boolean success, String reason) {
            synchronized (stateLock) {
                if (measurement != null) {
                    return measurement.isSuccess();
                }
                long now = SystemClock.elapsedRealtime();
                if (cancelled) {
                    measurement = newMeasurement(false, ProbeMeasurement.REASON_CANCELLED, now);
                    completedAt = now;
                    return false;
                }
                if (now >= deadline) {
                    measurement = timeoutMeasurement();
                    cancelled = true;
                    return false;
                }
                measurement = newMeasurement(success, reason, now);
                completedAt = now;
                return success;
            }
        }

        /**
         * Overwrites unconditionally and records zero duration, since the probe never started.
         */
        private void markWorkerBusy() {
            synchronized (stateLock) {
                measurement = new ProbeMeasurement(index, 0L, false, ProbeMeasurement.REASON_WORKER_BUSY);
                completedAt = SystemClock.elapsedRealtime();
            }
        }

        /**
         * Before the deadline, a probe with no result is left for cancel to record. At or after
         * it, a missing result, or one stamped after the deadline, becomes a timeout ending
         * exactly at the deadline, so late answers count as failures.
         */
        private void snapshotAtDeadline(long checkerDeadline) {
            synchronized (stateLock) {
                long now = SystemClock.elapsedRealtime();
                if (measurement == null) {
                    if (now < checkerDeadline) {
                        return;
                    }
                    measurement = timeoutMeasurementAt(checkerDeadline);
                    cancelled = true;
                    completedAt = checkerDeadline;
                } else if (completedAt > checkerDeadline) {
                    measurement = timeoutMeasurementAt(checkerDeadline);
                    cancelled = true;
                    completedAt = checkerDeadline;
                }
            }
        }

        /**
         * Sets the flag first, so a concurrent finish records cancelled even if its request
         * succeeded.
         */
        private void cancel() {
            synchronized (stateLock) {
                cancelled = true;
                if (measurement == null) {
                    long now = SystemClock.elapsedRealtime();
                    measurement = newMeasurement(false, ProbeMeasurement.REASON_CANCELLED, now);
                    completedAt = now;
                }
            }
            // A probe blocked in connect or read is released now instead of at its socket timeout.
            HttpsURLConnection active = connection;
            if (active != null) {
                active.disconnect();
            }
        }

        /**
         * Reason is cancelled when the probe was cancelled, otherwise io.
         */
        private ProbeMeasurement completeMissingMeasurement() {
            synchronized (stateLock) {
                if (measurement == null) {
                    long now = SystemClock.elapsedRealtime();
                    String reason = cancelled
                        ? ProbeMeasurement.REASON_CANCELLED
                        : ProbeMeasurement.REASON_IO;
                    measurement = newMeasurement(false, reason, now);
                    completedAt = now;
                }
                return measurement;
            }
        }

        private ProbeMeasurement getMeasurement() {
            synchronized (stateLock) {
                return measurement;
            }
        }

        private ProbeMeasurement timeoutMeasurement() {
            return timeoutMeasurementAt(deadline);
        }

        private ProbeMeasurement timeoutMeasurementAt(long finishedAt) {
            return new ProbeMeasurement(index, durationAt(finishedAt), false, ProbeMeasurement.REASON_TIMEOUT);
        }

        private ProbeMeasurement newMeasurement(boolean success, String reason, long finishedAt) {
            return new ProbeMeasurement(index, durationAt(finishedAt), success, reason);
        }

        /**
         * Zero when the probe never started, for example when it was rejected or timed out in
         * start; startedAt 2000 and finishedAt 5500 give 3500.
         */
        private long durationAt(long finishedAt) {
            if (startedAt < 0L) {
                return 0L;
            }
            return Math.max(0L, finishedAt - startedAt);
        }
    }

    /**
     * Thrown by check when the metrics before and after the check do not report the same path.
     */
    public static final class StalePathException extends Exception {
    }

    /**
     * A probe URL paired with the one HTTP status that counts as success.
     */
    private static final class Probe {
        private final String url;
        private final int expectedStatus;

        private Probe(String url, int expectedStatus) {
            this.url = url;
            this.expectedStatus = expectedStatus;
        }
    }

    /**
     * One probe's result. elapsedMs is clamped to be non-negative, and reason is one of the
     * REASON_ constants.
     */
    public static final class ProbeMeasurement {
        public static final String REASON_NONE = "none";
        public static final String REASON_CANCELLED = "cancelled";
        public static final String REASON_WORKER_BUSY = "worker_busy";
        public static final String REASON_TIMEOUT = "timeout";
        public static final String REASON_TLS = "tls";
        public static final String REASON_IO = "io";
        public static final String REASON_HTTP = "http";

        private final int index;
        private final long elapsedMs;
        private final boolean success;
        private final String reason;

        private ProbeMeasurement(int index, long elapsedMs, boolean success, String reason) {
            this.index = index;
            this.elapsedMs = Math.max(0L, elapsedMs);
            this.success = success;
            this.reason = reason;
        }

        public int getIndex() {
            return index;
        }

        public long getElapsedMs() {
            return elapsedMs;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Immutable result of one check; the probe list is copied into an unmodifiable list.
     */
    public static final class HealthResult {
        private final HealthAssessment.Outcome outcome;
        private final int successfulProbes;
        private final int attemptedProbes;
        private final boolean vpnNetworkFound;
        private final boolean dataMoved;
        private final long elapsedMs;
        private final long handshakeAgeSec;
        private final long receivedDelta;
        private final long transmittedDelta;
        private final List<ProbeMeasurement> probeMeasurements;
        private final boolean naive;
        private final TransportMetrics measuredPath;

        private HealthResult(
            HealthAssessment.Outcome outcome,
            int successfulProbes,
            int attemptedProbes,
            boolean vpnNetworkFound,
            boolean dataMoved,
            long elapsedMs,
            long handshakeAgeSec,
            long receivedDelta,
            long transmittedDelta,
            List<ProbeMeasurement> probeMeasurements,
            boolean naive,
            TransportMetrics measuredPath
        ) {
            this.outcome = outcome;
            this.successfulProbes = successfulProbes;
            this.attemptedProbes = attemptedProbes;
            this.vpnNetworkFound = vpnNetworkFound;
            this.dataMoved = dataMoved;
            this.elapsedMs = elapsedMs;
            this.handshakeAgeSec = handshakeAgeSec;
            this.receivedDelta = receivedDelta;
            this.transmittedDelta = transmittedDelta;
            this.probeMeasurements = Collections.unmodifiableList(new ArrayList<>(probeMeasurements));
            this.naive = naive;
            this.measuredPath = measuredPath;
        }

        /**
         * Used when no owned VPN network was found: zero attempted probes, handshake age -1, an
         * empty probe list and a null measured path.
         */
        private static HealthResult vpnNetworkMissing(long elapsedMs) {
            return new HealthResult(
                HealthAssessment.Outcome.NO_HANDSHAKE,
                0,
                0,
                false,
                false,
                elapsedMs,
                -1L,
                0L,
                0L,
                Collections.emptyList(),
                false,
                null
            );
        }

        public boolean isNaive() { return naive; }

        public TransportMetrics getMeasuredPath() { return measuredPath; }

        public HealthAssessment.Outcome getOutcome() {
            return outcome;
        }

        public int getSuccessfulProbes() {
            return successfulProbes;
        }

        public int getAttemptedProbes() {
            return attemptedProbes;
        }

        public boolean isVpnNetworkFound() {
            return vpnNetworkFound;
        }

        public boolean isDataMoved() {
            return dataMoved;
        }

        public long getElapsedMs() {
            return elapsedMs;
        }

        public long getHandshakeAgeSec() {
            return handshakeAgeSec;
        }

        public long getReceivedDelta() {
            return receivedDelta;
        }

        public long getTransmittedDelta() {
            return transmittedDelta;
        }

        public List<ProbeMeasurement> getProbeMeasurements() {
            return probeMeasurements;
        }

        /**
         * Returns true when the data path is usable, or when the VPN network was found and every
         * control probe failed with a transport-level reason (timeout or I/O). TLS, HTTP and other
         * probe failures leave the result inconclusive.
         */
        public boolean hasConclusiveDataHealth() {
            if (HealthAssessment.isDataPathUsable(outcome)) {
                return true;
            }
            // A missing network or a short list, such as the empty list from vpnNetworkMissing, is
            // inconclusive; without this check the loop below would return true for an empty list.
            if (!vpnNetworkFound || probeMeasurements.size() < CONTROL_PROBES.length) {
                return false;
            }
            for (ProbeMeasurement probe : probeMeasurements) {
                // A single tls, http, cancelled or worker_busy result makes the whole result
                // inconclusive.
                if (!isTransportFailure(probe.getReason())) {
                    return false;
                }
            }
            return true;
        }
    }

}
