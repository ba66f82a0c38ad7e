/*
 * Runs the proxy process for a profile on top of a mapping relay that is already running. `start`
 * checks the relay's mapping against the profile and writes a private config file with freshly
 * generated local SOCKS credentials. It then launches the process through the lifecycle and waits
 * for the SOCKS endpoint to become ready. The config file and credentials become state only after
 * every step passes; on any failure the process is stopped, the prepared file and credentials are
 * closed, and the error is rethrown. `stop` removes the process, then deletes the config and
 * clears the credentials even when stopping fails.
 */
package com.torsanex.app.transport.naive;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class NaiveRuntimeLauncher implements AutoCloseable {
    /**
     * These fixed timeouts are passed to the lifecycle and fall within its 1 to 10,000 ms limits.
     */
    private static final long STARTUP_OBSERVATION_MILLIS = 250L;
    private static final long GRACEFUL_STOP_MILLIS = 1_500L;
    private static final long FORCED_STOP_MILLIS = 1_000L;
    private static final long OUTPUT_JOIN_MILLIS = 250L;
    /**
     * Total wait given to the readiness probe.
     */
    private static final int SOCKS_READY_MILLIS = 1_500;

    /**
     * Must throw if the SOCKS endpoint is not ready; it also receives a live-process check for the
     * process being started.
     */
    interface ReadinessVerifier {
        void requireReady(NaiveLocalSocksCredentials credentials,
                          BooleanSupplier ownerAlive)
                throws IOException, InterruptedException;
    }

    private final File appPrivateFilesDir;
    private final NaiveProcessLifecycle lifecycle;
    private final ReadinessVerifier readinessVerifier;
    /**
     * Set only after a fully successful start, and cleared by stop.
     */
    private NaiveConfigFile configFile;
    private NaiveLocalSocksCredentials localSocksCredentials;

    public static NaiveRuntimeLauncher forPackagedExecutable(File nativeLibraryDir,
                                                             File appPrivateFilesDir)
            throws IOException {
        // The default diagnostics consumer ignores every code.
        return forPackagedExecutable(nativeLibraryDir, appPrivateFilesDir, ignored -> {});
    }

    public static NaiveRuntimeLauncher forPackagedExecutable(File nativeLibraryDir,
                                                             File appPrivateFilesDir,
                                                             Consumer<NaiveOutputDiagnostics.Code> diagnostics)
            throws IOException {
        PackagedNaiveProcessFactory factory = new PackagedNaiveProcessFactory(
                nativeLibraryDir, appPrivateFilesDir);
        return new NaiveRuntimeLauncher(appPrivateFilesDir,
                new NaiveProcessLifecycle(factory,
                        STARTUP_OBSERVATION_MILLIS,
                        GRACEFUL_STOP_MILLIS,
                        FORCED_STOP_MILLIS,
                        OUTPUT_JOIN_MILLIS,
                        diagnostics),
                (credentials, ownerAlive) -> NaiveSocksReadinessProbe.await(
                        credentials, ownerAlive, SOCKS_READY_MILLIS));
    }

    NaiveRuntimeLauncher(File appPrivateFilesDir,
                         NaiveProcessLifecycle lifecycle,
                         ReadinessVerifier readinessVerifier) throws IOException {
        if (appPrivateFilesDir == null || lifecycle == null) {
            throw new NullPointerException("private files directory and lifecycle are required");
        }
        // Resolved to its canonical form once; it must be an existing directory, or construction
        // fails.
        this.appPrivateFilesDir = appPrivateFilesDir.getCanonicalFile();
        if (!this.appPrivateFilesDir.isDirectory()) {
            throw new IOException("app-private files directory is unavailable");
        }
        this.lifecycle = lifecycle;
        this.readinessVerifier = Objects.requireNonNull(readinessVerifier, "readiness verifier");
    }

    public synchronized NaiveProcessLifecycle.StartResult start(NaiveProfile profile,
                                                                NaiveTcpMappingRelay relay)
            throws IOException, InterruptedException {
        if (profile == null || relay == null) {
            throw new NullPointerException("profile and running mapping relay are required");
        }
        // The relay must already be running, because the config is built from its mapping.
        if (!relay.isRunning()) {
            throw new IllegalStateException("Naive mapping relay is not running");
        }
        NaiveLoopbackMapping mapping = relay.mapping();
        // Checked against the profile before anything is written or launched.
        mapping.requireMatches(profile);
        // A live process is never replaced; the caller must stop it first.
        if (lifecycle.hasLiveProcess()) {
            throw new IllegalStateException("stop the existing Naive process before replacing"
                    + " its profile");
        }
        // Releases any dead child the lifecycle still tracks and deletes the previous config
        // before new ones are created.
        lifecycle.stop();
        deleteConfig();

        // Fresh credentials on every start, bound to the profile's local SOCKS port.
        NaiveLocalSocksCredentials preparedCredentials =
                NaiveLocalSocksCredentials.generate(profile.localSocksPort());
        NaiveConfigFile prepared = null;
        try {
            prepared = NaiveConfigFile.create(appPrivateFilesDir, profile, mapping,
                    preparedCredentials);
            NaiveProcessLifecycle.StartResult result = lifecycle.start(prepared.file());
            // The relay is checked again after launch and after readiness, since it can stop while
            // this method waits.
            if (!relay.isRunning()) {
                throw new IOException("Naive mapping relay stopped during process startup");
            }
            readinessVerifier.requireReady(preparedCredentials, lifecycle::hasLiveProcess);
            if (!relay.isRunning() || !lifecycle.hasLiveProcess()) {
                throw new IOException("Naive runtime stopped during SOCKS readiness");
            }
            // Fields are assigned last, so a failed start never leaves them pointing at closed
            // resources.
            configFile = prepared;
            localSocksCredentials = preparedCredentials;
            return result;
        } catch (IOException | InterruptedException | RuntimeException failure) {
            try {
                lifecycle.stop();
            } catch (IOException | InterruptedException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            if (prepared != null) {
                try {
                    prepared.close();
                } catch (IOException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            // On failure the credentials are closed here; on success ownership moves to the field
            // above.
            preparedCredentials.close();
            throw failure;
        }
    }

    /**
     * Available only while a started process is alive; each call returns a copy.
     */
    public synchronized NaiveLocalSocksCredentials localSocksCredentials() {
        if (localSocksCredentials == null || !lifecycle.hasLiveProcess()) {
            throw new IllegalStateException("Naive local SOCKS endpoint is unavailable");
        }
        return localSocksCredentials.copy();
    }

    /**
     * Reports process liveness only, not SOCKS readiness.
     */
    public boolean hasLiveProcessOnly() {
        return lifecycle.hasLiveProcess();
    }

    public synchronized void stop() throws IOException, InterruptedException {
        IOException cleanupFailure = null;
        try {
            lifecycle.stop();
        } catch (Throwable stopFailure) {
            try {
                deleteConfig();
            } catch (IOException ignored) {
                // The stop failure is the one rethrown.
            }
            clearLocalCredentials();
            throw stopFailure;
        }
        try {
            // After a clean stop, a config deletion failure is thrown, but only after the
            // credentials are cleared.
            deleteConfig();
        } catch (IOException failure) {
            cleanupFailure = failure;
        }
        clearLocalCredentials();
        if (cleanupFailure != null) {
            throw cleanupFailure;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stop();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while stopping Naive runtime", interrupted);
        }
    }

    private void deleteConfig() throws IOException {
        if (configFile == null) {
            return;
        }
        // Closing the config file is how it is removed. The field is cleared only if close
        // succeeds, so a failed deletion can be retried by a later stop.
        configFile.close();
        configFile = null;
    }

    private void clearLocalCredentials() {
        if (localSocksCredentials == null) {
            return;
        }
        // Closed before the reference is dropped, so `localSocksCredentials` cannot hand out
        // copies afterwards.
        localSocksCredentials.close();
        localSocksCredentials = null;
    }
}
