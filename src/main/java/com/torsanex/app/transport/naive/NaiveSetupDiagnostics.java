/*
 * Wraps a peer guard or an outbound connector so that any IOException or RuntimeException it
 * throws is first handed to a reporter and then rethrown unchanged to the caller. The reporter
 * sees the failure wrapped in an IOException subclass with a fixed message, and the original is
 * its cause. A reporter that throws cannot change what the caller sees, because emit swallows the
 * reporter's own runtime and linkage errors.
 */
package com.torsanex.app.transport.naive;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

/** Wraps Naive setup callbacks so that their failures are also passed to a reporter. */
public final class NaiveSetupDiagnostics {
    private NaiveSetupDiagnostics() {
    }

    public static NaiveTcpMappingRelay.PeerGuard peerGuard(
            NaiveTcpMappingRelay.PeerGuard delegate, Consumer<Throwable> report) {
        Objects.requireNonNull(delegate);
        Objects.requireNonNull(report);
        // The caller gets back the same exception instance that the delegate threw, so its
        // existing catch blocks still match; only the reporter sees the wrapper.
        return peer -> {
            try {
                delegate.requireAllowed(peer);
            } catch (IOException | RuntimeException failure) {
                emit(report, new PeerVerificationFailure(failure));
                throw failure;
            }
        };
    }

    public static NaiveTcpMappingRelay.OutboundConnector connector(
            NaiveTcpMappingRelay.OutboundConnector delegate, Consumer<Throwable> report) {
        Objects.requireNonNull(delegate);
        Objects.requireNonNull(report);
        // Every argument is passed through untouched, so the connector still connects to the
        // address it was given.
        return (socket, address, port, connectTimeout, readTimeout) -> {
            try {
                delegate.connect(socket, address, port, connectTimeout, readTimeout);
            } catch (IOException | RuntimeException failure) {
                emit(report, new ProtectedConnectFailure(failure));
                throw failure;
            }
        };
    }

    /**
     * Catching LinkageError as well means that a reporter which fails to load a class still lets
     * the original failure reach the throw in the caller.
     */
    private static void emit(Consumer<Throwable> report, Throwable failure) {
        try {
            report.accept(failure);
        } catch (RuntimeException | LinkageError ignored) {
            // A failing reporter must never replace the original failure.
        }
    }

    /** Carries the cause under a fixed, generic message. */
    public static final class PeerVerificationFailure extends IOException {
        PeerVerificationFailure(Throwable cause) {
            super("Naive peer verification failed", cause);
        }
    }

    /** Carries the cause under a fixed, generic message. */
    public static final class ProtectedConnectFailure extends IOException {
        ProtectedConnectFailure(Throwable cause) {
            super("Naive protected connection failed", cause);
        }
    }
}
