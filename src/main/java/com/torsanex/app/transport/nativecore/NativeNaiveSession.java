/*
 * Starts and owns one Naive runtime process plus the TCP mapping relay it dials through, both
 * bound to a verified lease. start builds a shared lease lifetime, copies the lease credentials
 * into a profile on a fresh loopback port, opens the relay with a connector that checks the lease
 * on every connection, then launches the runtime against that profile and relay. If startup fails,
 * it closes the runtime and then the relay, and any part that fails to close comes back inside a
 * StartupCleanupException. Afterwards the volatile closed flag gates availability, while
 * runtimeClosed and relayClosed, guarded by cleanupLock, let close() be called again to retry only
 * what is still open.
 */
package com.torsanex.app.transport.nativecore;

import android.net.Network;
import android.net.VpnService;
import android.os.SystemClock;

import com.torsanex.app.diagnostics.ErrorReporting;
import com.torsanex.app.diagnostics.SafeError;
import com.torsanex.app.enrollment.NaiveLeasePublication;
import com.torsanex.app.enrollment.NaiveProfileVerifier;
import com.torsanex.app.transport.naive.AndroidNaivePeerGuard;
import com.torsanex.app.transport.naive.AndroidProtectedNaiveSocketConnector;
import com.torsanex.app.transport.naive.NaiveLocalSocksCredentials;
import com.torsanex.app.transport.naive.NaiveProfile;
import com.torsanex.app.transport.naive.NaiveRuntimeLauncher;
import com.torsanex.app.transport.naive.NaiveSetupDiagnostics;
import com.torsanex.app.transport.naive.NaiveTcpMappingRelay;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Owns one Naive runtime process and its TCP mapping relay for a verified lease. */
final class NativeNaiveSession implements AutoCloseable {
  /**
   * The retained session is already marked closed and flags each part that was closed or never
   * created, so calling close() on it retries only the parts whose close failed.
   */
  static final class StartupCleanupException extends IOException {
    final NativeNaiveSession retained;

    StartupCleanupException(NativeNaiveSession retained) {
      super("Naive startup cleanup requires retry");
      this.retained = retained;
    }
  }

  interface RuntimeHandle {
    NaiveLocalSocksCredentials localSocksCredentials();

    boolean isRunning();

    void close() throws IOException;
  }

  interface RelayHandle {
    boolean isRunning();

    void close() throws IOException;
  }

  private final String endpointId;
  private final String endpointDomain;
  private final String endpointIp;
  private final NativeLeaseLifetime lifetime;
  private final RuntimeHandle runtime;
  private final RelayHandle relay;
  private final Object cleanupLock = new Object();
  /**
   * Read without locking by isAvailable and remainingMillis. close() sets it before any teardown,
   * so those checks turn false at once.
   */
  private volatile boolean closed;
  /**
   * Guarded by cleanupLock and set only after a close succeeds, so a failed close is attempted
   * again on the next close() call.
   */
  private boolean runtimeClosed;
  private boolean relayClosed;
  /**
   * Assigned by start after construction and left null in a retained startup-failure session,
   * where the renewal methods then return false.
   */
  private NativeLeaseRenewal renewal;

  NativeNaiveSession(
      String endpointId,
      String endpointDomain,
      String endpointIp,
      NativeLeaseLifetime lifetime,
      RuntimeHandle runtime,
      RelayHandle relay) {
    this.endpointId = Objects.requireNonNull(endpointId, "endpointId");
    this.endpointDomain = Objects.requireNonNull(endpointDomain, "endpointDomain");
    this.endpointIp = Objects.requireNonNull(endpointIp, "endpointIp");
    this.lifetime = Objects.requireNonNull(lifetime, "lifetime");
    this.runtime = Objects.requireNonNull(runtime, "runtime");
    this.relay = Objects.requireNonNull(relay, "relay");
  }

  static NativeNaiveSession start(
      VpnService vpnService,
      Network network,
      File nativeLibraryDirectory,
      File runtimeParent,
      NaiveProfileVerifier.Lease lease,
      long acceptedWallMillis,
      long acceptedElapsedMillis)
      throws IOException, InterruptedException {
    Objects.requireNonNull(vpnService, "vpnService");
    Objects.requireNonNull(network, "network");
    Objects.requireNonNull(lease, "lease");
    // The same lifetime is handed to the relay's connector and to the session, so both judge lease
    // validity identically.
    NativeLeaseLifetime lifetime =
        new NativeLeaseLifetime(lease.expiresAt, acceptedWallMillis, acceptedElapsedMillis);
    // These copies are zeroed in the finally block on success and failure alike.
    char[] username = lease.copyUsername();
    char[] password = lease.copyPassword();
    NaiveProfile profile = null;
    NaiveTcpMappingRelay startedRelay = null;
    NaiveRuntimeLauncher startedRuntime = null;
    boolean succeeded = false;
    try {
      profile =
          NaiveProfile.fromServerValues(
              "https",
              "h2",
              lease.endpointDomain,
              lease.endpointPort,
              username,
              password,
              lease.pinnedIpv4,
              allocateLoopbackPort());
      // The relay is opened first because the runtime is started against it. Connector and
      // peer-guard setup failures are reported through recordSetupFailure.
      startedRelay =
          NaiveTcpMappingRelay.open(
              profile,
              NaiveSetupDiagnostics.connector(
                  new LeaseBoundConnector(
                      lifetime,
                      new AndroidProtectedNaiveSocketConnector(vpnService, network),
                      System::currentTimeMillis,
                      SystemClock::elapsedRealtime),
                  NativeNaiveSession::recordSetupFailure),
              NaiveSetupDiagnostics.peerGuard(
                  new AndroidNaivePeerGuard(vpnService), NativeNaiveSession::recordSetupFailure));
      // Exit or failure codes from the runtime are reported under the naive_io operation, not
      // naive_start.
      startedRuntime =
          NaiveRuntimeLauncher.forPackagedExecutable(
              nativeLibraryDirectory,
              runtimeParent,
              code ->
                  ErrorReporting.record(
                      SafeError.Operation.naive_io,
                      SafeError.Protocol.naive,
                      code.failure()));
      startedRuntime.start(profile, startedRelay);
      NativeNaiveSession session =
          new NativeNaiveSession(
              lease.endpointId,
              lease.endpointDomain,
              lease.pinnedIpv4,
              lifetime,
              new LauncherHandle(startedRuntime),
              new MappingRelayHandle(startedRelay));
      // Renewal is attached before succeeded is set, so a returned session always has one.
      session.renewal = new NativeLeaseRenewal(lease, lifetime);
      succeeded = true;
      return session;
    } finally {
      Arrays.fill(username, '\0');
      Arrays.fill(password, '\0');
      // The profile is closed even on success. The session keeps only the launcher and relay, not
      // the profile.
      if (profile != null) {
        profile.close();
      }
      // Closes the runtime before the relay, attempting each even if the other fails. The first
      // failure is kept and the second is added as suppressed.
      if (!succeeded) {
        IOException cleanupFailure = null;
        // True when the part was never created or has just closed. It becomes the retained
        // session's closed flag, so close() skips it. For example, if the runtime close throws and
        // the relay close succeeds, a later close() retries only the runtime.
        boolean runtimeUnstarted = startedRuntime == null;
        boolean relayUnstarted = startedRelay == null;
        if (startedRuntime != null) {
          try {
            startedRuntime.close();
            runtimeUnstarted = true;
          } catch (IOException exception) {
            cleanupFailure = exception;
          }
        }
        if (startedRelay != null) {
          try {
            startedRelay.close();
            relayUnstarted = true;
          } catch (IOException exception) {
            if (cleanupFailure == null) {
              cleanupFailure = exception;
            } else {
              cleanupFailure.addSuppressed(exception);
            }
          }
        }
        // Throwing here from finally replaces any exception the startup itself was propagating.
        if (cleanupFailure != null) {
          // Hand the parts that failed to close back to the caller so cleanup can be retried.
          NativeNaiveSession retained =
              new NativeNaiveSession(
                  lease.endpointId,
                  lease.endpointDomain,
                  lease.pinnedIpv4,
                  lifetime,
                  startedRuntime == null
                      ? new RuntimeHandle() {
                        @Override
                        public NaiveLocalSocksCredentials localSocksCredentials() {
                          throw new IllegalStateException("unavailable");
                        }

                        @Override
                        public boolean isRunning() {
                          return false;
                        }

                        @Override
                        public void close() {}
                      }
                      : new LauncherHandle(startedRuntime),
                  startedRelay == null
                      ? new RelayHandle() {
                        @Override
                        public boolean isRunning() {
                          return false;
                        }

                        @Override
                        public void close() {}
                      }
                      : new MappingRelayHandle(startedRelay));
          // Marked closed so isAvailable reports false and localSocksCredentials throws, while
          // cleanup stays retryable.
          retained.closed = true;
          retained.runtimeClosed = runtimeUnstarted;
          retained.relayClosed = relayUnstarted;
          throw new StartupCleanupException(retained);
        }
      }
    }
  }

  String endpointId() {
    return endpointId;
  }

  String endpointDomain() {
    return endpointDomain;
  }

  String endpointIp() {
    return endpointIp;
  }

  /**
   * Holds the session monitor across the closed check and the delegation, and throws
   * IllegalStateException once closed.
   */
  synchronized NaiveLocalSocksCredentials localSocksCredentials() {
    requireOpen();
    return runtime.localSocksCredentials();
  }

  /**
   * closed is checked both before and after the liveness probes, so a close() that starts while
   * they run still yields false.
   */
  boolean isAvailable(long nowWallMillis, long nowElapsedMillis) {
    return !closed
        && lifetime.isValid(nowWallMillis, nowElapsedMillis)
        && runtime.isRunning()
        && relay.isRunning()
        && !closed;
  }

  /**
   * Reports zero once closed, whatever time the lease itself has left.
   */
  long remainingMillis(long nowWallMillis, long nowElapsedMillis) {
    return closed ? 0 : lifetime.remainingMillis(nowWallMillis, nowElapsedMillis);
  }

  /**
   * Returns false when closed or when there is no renewal, such as in a retained startup-failure
   * session. Otherwise the renewal decides.
   */
  synchronized boolean renewVerifiedLease(
      NaiveProfileVerifier.Lease lease, long wall, long elapsed) {
    return !closed
        && renewal != null
        && renewal.apply(lease, wall, elapsed);
  }

  /**
   * Takes the latest published lease from NaiveLeasePublication and does nothing once closed.
   */
  synchronized void applyCommittedLease(long acceptedWallMillis, long acceptedElapsedMillis) {
    if (!closed && renewal != null) {
      renewal.applyCommitted(
          NaiveLeasePublication.latest(), acceptedWallMillis, acceptedElapsedMillis);
    }
  }

  synchronized boolean mayReplace(NaiveProfileVerifier.Lease lease, long wall) {
    return !closed
        && renewal != null
        && renewal.mayReplace(lease, wall);
  }

  @Override
  public void close() throws IOException {
    // Set before taking cleanupLock, and close() does not take the session monitor, so it neither
    // waits for synchronized callers nor lets availability checks pass during teardown.
    closed = true;
    synchronized (cleanupLock) {
      IOException cleanupFailure = null;
      try {
        if (!runtimeClosed) {
          runtime.close();
          runtimeClosed = true;
        }
      } catch (IOException exception) {
        cleanupFailure = exception;
      }
      try {
        if (!relayClosed) {
          relay.close();
          relayClosed = true;
        }
      } catch (IOException exception) {
        if (cleanupFailure == null) {
          cleanupFailure = exception;
        } else {
          cleanupFailure.addSuppressed(exception);
        }
      }
      // The flag of a part that failed stays false, so another close() call retries just that
      // part.
      if (cleanupFailure != null) {
        throw cleanupFailure;
      }
    }
  }

  private synchronized void requireOpen() {
    if (closed) {
      throw new IllegalStateException("Naive session is closed");
    }
  }

  private static void recordSetupFailure(Throwable failure) {
    ErrorReporting.record(
        SafeError.Operation.naive_start, SafeError.Protocol.naive, failure);
  }

  private static int allocateLoopbackPort() throws IOException {
    InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
      socket.setReuseAddress(false);
      int port = socket.getLocalPort();
      if (port < 1024 || port > 65535) {
        throw new IOException("local SOCKS port unavailable");
      }
      return port;
    }
  }

  /**
   * Takes fresh wall-clock and elapsed-time readings on every connect and throws IOException
   * before delegating once the lease lifetime is no longer valid. Connections opened earlier are
   * not affected.
   */
  static final class LeaseBoundConnector implements NaiveTcpMappingRelay.OutboundConnector {
    private final NativeLeaseLifetime lifetime;
    private final NaiveTcpMappingRelay.OutboundConnector delegate;
    private final LongSupplier wallClock;
    private final LongSupplier elapsedClock;

    LeaseBoundConnector(
        NativeLeaseLifetime lifetime,
        NaiveTcpMappingRelay.OutboundConnector delegate,
        LongSupplier wallClock,
        LongSupplier elapsedClock) {
      this.lifetime = Objects.requireNonNull(lifetime, "lifetime");
      this.delegate = Objects.requireNonNull(delegate, "delegate");
      this.wallClock = Objects.requireNonNull(wallClock, "wallClock");
      this.elapsedClock = Objects.requireNonNull(elapsedClock, "elapsedClock");
    }

    @Override
    public void connect(
        Socket socket,
        String pinnedIpv4,
        int port,
        int connectTimeoutMillis,
        int readTimeoutMillis)
        throws IOException {
      if (!lifetime.isValid(wallClock.getAsLong(), elapsedClock.getAsLong())) {
        throw new IOException("Naive lease unavailable");
      }
      delegate.connect(socket, pinnedIpv4, port, connectTimeoutMillis, readTimeoutMillis);
    }
  }

  private static final class LauncherHandle implements RuntimeHandle {
    private final NaiveRuntimeLauncher launcher;

    private LauncherHandle(NaiveRuntimeLauncher launcher) {
      this.launcher = launcher;
    }

    @Override
    public NaiveLocalSocksCredentials localSocksCredentials() {
      return launcher.localSocksCredentials();
    }

    @Override
    public boolean isRunning() {
      // Liveness is judged only by whether the launcher's process is alive.
      return launcher.hasLiveProcessOnly();
    }

    @Override
    public void close() throws IOException {
      launcher.close();
    }
  }

  private static final class MappingRelayHandle implements RelayHandle {
    private final NaiveTcpMappingRelay relay;

    private MappingRelayHandle(NaiveTcpMappingRelay relay) {
      this.relay = relay;
    }

    @Override
    public boolean isRunning() {
      return relay.isRunning();
    }

    @Override
    public void close() throws IOException {
      relay.close();
    }
  }
}
