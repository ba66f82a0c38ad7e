/*
 * Adapts the native VPN service to the TransportAdapter contract. connect hashes the profile
 * config into an identity, asks NativeVpnService for a numbered connect command, then blocks on
 * the shared NativeServiceStatus until that command settles. requestStop and disconnect issue or
 * reuse a disconnect command, and disconnect waits for STOPPED. Every phase change the status
 * publishes is passed to NativeAdapterState, whose two callbacks report UP or DOWN to the state
 * consumer. Metrics are read as a fixed-length long array from the service and are also recorded
 * back into it as samples.
 */
package com.torsanex.app.transport.nativecore;

import android.content.Context;
import android.os.Build;

import com.torsanex.app.diagnostics.PathDiagnostics;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.transport.TransportAdapter;
import com.torsanex.app.transport.TransportMetrics;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Consumer;

import org.amnezia.awg.backend.Tunnel;

public final class NativePacketTransportAdapter implements TransportAdapter {
    public static final String CAPABILITY_ID = "NORDVAL_NATIVE_V1";
    private static final long CONNECT_TIMEOUT_MILLIS = 20_000L;
    private static final long STOP_TIMEOUT_MILLIS = 15_000L;
    private final Context context;
    private final NativeAdapterState adapterState;
    /**
     * Command number from the last requestStop, or zero when there is none, which disconnect may
     * reuse. It is volatile so a value written by requestStop is visible to disconnect on another
     * thread.
     */
    private volatile long stopCommand;

    public NativePacketTransportAdapter(
            Context context,
            Consumer<Tunnel.State> stateConsumer
    ) {
        // Keeps the application context, which outlives whatever component built the adapter.
        this.context = Objects.requireNonNull(context, "context").getApplicationContext();
        Consumer<Tunnel.State> consumer = Objects.requireNonNull(stateConsumer, "stateConsumer");
        adapterState = new NativeAdapterState(
                () -> consumer.accept(Tunnel.State.UP),
                () -> consumer.accept(Tunnel.State.DOWN));
        // Each published phase change is handed to the adapter state together with the status
        // object it came from.
        NativeVpnService.status().addListener(current ->
                adapterState.phaseChanged(current, NativeVpnService.status()));
    }

    @Override
    public String capabilityId() {
        return CAPABILITY_ID;
    }

    @Override
    public boolean isImplemented() {
        // Only devices that list arm64-v8a among their ABIs can use this transport.
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }

    @Override
    public void connect(StoredProfile profile) throws Exception {
        Objects.requireNonNull(profile, "profile");
        if (!isImplemented()) throw unavailable();
        // The raw config bytes are wiped as soon as they are hashed, even if the digest throws.
        // Only the 32-byte SHA-256 identity goes to the service.
        byte[] config = profile.getConfigBytes();
        byte[] identity;
        try {
            identity = MessageDigest.getInstance("SHA-256").digest(config);
        } finally {
            Arrays.fill(config, (byte) 0);
        }
        // The returned generation binds the later acknowledgeReady call to this connect attempt.
        long generation = adapterState.beginConnect();
        NativeServiceStatus status = NativeVpnService.status();
        // Stays zero until requestConnect returns, so the interrupt handler can tell whether a
        // command exists to cancel.
        long command = 0L;
        try {
            command = NativeVpnService.requestConnect(context, identity);
            // awaitCommand can also return early with a newer command's snapshot, or return a
            // non-terminal snapshot after the 20 s timeout. The result is therefore checked field
            // by field below.
            NativeServiceStatus.Snapshot current = status.awaitCommand(
                    command,
                    CONNECT_TIMEOUT_MILLIS,
                    EnumSet.of(
                            NativeServiceStatus.Phase.READY,
                            NativeServiceStatus.Phase.FAILED,
                            NativeServiceStatus.Phase.STOPPED));
            // This fails if a newer command took over, if the phase is FAILED, STOPPED or still
            // pending, or if the adapter state refuses the ready. In each case this command is
            // handed to requestDisconnectIfCurrent before the IOException is thrown.
            if (current.command != command
                    || current.phase != NativeServiceStatus.Phase.READY
                    || !adapterState.acknowledgeReady(generation, current, status)) {
                NativeVpnService.requestDisconnectIfCurrent(context, command);
                throw unavailable();
            }
        } catch (InterruptedException error) {
            // The interrupt flag is restored before rethrowing so callers further up still see the
            // interruption.
            if (command > 0L) NativeVpnService.requestDisconnectIfCurrent(context, command);
            Thread.currentThread().interrupt();
            throw error;
        } finally {
            // The identity is wiped on every exit path: success, IOException and interruption.
            Arrays.fill(identity, (byte) 0);
        }
    }

    @Override
    public void requestStop() {
        // Marks the adapter as disconnecting and fires a disconnect without waiting. disconnect
        // later waits on the stored command.
        adapterState.beginDisconnect();
        stopCommand = NativeVpnService.requestDisconnect(context);
    }

    @Override
    public void disconnect() throws Exception {
        NativeServiceStatus status = NativeVpnService.status();
        adapterState.beginDisconnect();
        long command = stopCommand;
        // A stored stop command is reused only while it is still the newest request. Example:
        // requestStop yields 5 and a connect then yields 6; isLatestRequest(5) is false, so a
        // fresh disconnect (7) is issued instead of waiting on a superseded number.
        if (command == 0L || !NativeVpnService.isLatestRequest(command)) {
            command = NativeVpnService.requestDisconnect(context);
        }
        NativeServiceStatus.Snapshot current = status.awaitCommand(
                command,
                STOP_TIMEOUT_MILLIS,
                EnumSet.of(NativeServiceStatus.Phase.STOPPED));
        // Anything other than STOPPED for this exact command throws, and stopCommand is left set
        // for a retry.
        if (current.command != command
                || current.phase != NativeServiceStatus.Phase.STOPPED) {
            throw unavailable();
        }
        // The final snapshot is passed explicitly, so the adapter state sees the stop even if the
        // listener ran earlier or later.
        adapterState.phaseChanged(current, status);
        stopCommand = 0L;
    }

    @Override
    public boolean isActive() {
        // Reports only the current phase, whatever command produced it.
        return NativeVpnService.status().snapshot().phase
                == NativeServiceStatus.Phase.READY;
    }

    @Override
    public TransportMetrics getMetrics() {
        long[] values = NativeVpnService.metrics();
        // A wrong-length array, or a state other than active, yields all-zero metrics with an
        // UNKNOWN protocol.
        if (values.length != NativeBridge.METRICS_LENGTH
                || values[NativeBridge.METRICS_STATE_INDEX] != NativeBridge.METRICS_STATE_ACTIVE) {
            return new TransportMetrics(
                    0L, 0L, 0L, TransportMetrics.Protocol.UNKNOWN, 0L, 0L);
        }
        // Handshake time and byte counts are clamped at zero. The egress code maps to AWG, NAIVE
        // or UNKNOWN, and epoch and session are copied as-is.
        TransportMetrics measured = new TransportMetrics(
                nonnegative(values[NativeBridge.METRICS_HANDSHAKE_EPOCH_SECONDS_INDEX]),
                nonnegative(values[NativeBridge.METRICS_RX_BYTES_INDEX]),
                nonnegative(values[NativeBridge.METRICS_TX_BYTES_INDEX]),
                values[NativeBridge.METRICS_EGRESS_INDEX] == NativeBridge.EGRESS_AWG
                        ? TransportMetrics.Protocol.AWG
                        : values[NativeBridge.METRICS_EGRESS_INDEX] == NativeBridge.EGRESS_NAIVE
                        ? TransportMetrics.Protocol.NAIVE
                        : TransportMetrics.Protocol.UNKNOWN,
                values[NativeBridge.METRICS_EPOCH_INDEX],
                values[NativeBridge.METRICS_SESSION_INDEX]);
        // Demand is queried only for AWG. Other protocols record DEMAND_UNAVAILABLE.
        long awgDemandMillis = NativeBridge.DEMAND_UNAVAILABLE;
        if (measured.getProtocol() == TransportMetrics.Protocol.AWG) {
            awgDemandMillis = NativeBridge.awgDemandMillis(
                    measured.getSession(), measured.getEpoch());
        }
        // The sample is recorded before path diagnostics are attached, so the stored sample never
        // includes them.
        NativeVpnService.recordTransportSample(measured, awgDemandMillis);
        if (measured.getProtocol() == TransportMetrics.Protocol.NAIVE) {
            try {
                measured = measured.withPathDiagnostics(PathDiagnostics.decode(
                        NativeBridge.pathStats(
                                measured.getSession(), measured.getEpoch()),
                        measured));
            } catch (RuntimeException | LinkageError ignored) {
                // Path diagnostics are best-effort; on failure the plain metrics are returned.
            }
        }
        return measured;
    }

    @Override
    public void recordDataHealth(boolean evidencePresent, TransportMetrics current) {
        NativeVpnService.recordDataHealth(evidencePresent, current);
    }

    @Override
    public void updateForegroundStatus(String detail) {
        NativeVpnService.updateStatus(detail);
    }

    private static long nonnegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Every failure surfaces as the same IOException message, so callers cannot tell the causes
     * apart.
     */
    private static IOException unavailable() {
        return new IOException("native transport unavailable");
    }
}
