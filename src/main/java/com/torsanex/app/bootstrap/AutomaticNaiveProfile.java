/*
 * Keeps a reserve profile lease fresh in the background. requestRefresh queues work on a shared
 * dispatcher backed by one daemon thread. refresh either delegates to the owner reserve path when
 * an owner config exists, or builds a verifier bound to the device identity, the active managed
 * profile's AWG key and the cached signed manifest. It then fetches a new envelope only when the
 * cached lease needs refreshing, and rebuilds the verifier afterwards so an envelope is not
 * committed if the binding changed meanwhile. Background errors are recorded rather than rethrown.
 */
package com.torsanex.app.bootstrap;

import android.content.Context;
import android.os.SystemClock;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.diagnostics.ErrorReporting;
import com.torsanex.app.diagnostics.SafeError;
import com.torsanex.app.enrollment.AndroidDeviceKeys;
import com.torsanex.app.enrollment.ControlPlaneNetworks;
import com.torsanex.app.enrollment.HttpsEnrollmentTransport;
import com.torsanex.app.enrollment.ManifestVerifier;
import com.torsanex.app.enrollment.NaiveLeaseRefreshPolicy;
import com.torsanex.app.enrollment.NaiveProfileAttempts;
import com.torsanex.app.enrollment.NaiveProfileClient;
import com.torsanex.app.enrollment.NaiveProfileVerifier;
import com.torsanex.app.enrollment.ReserveRefreshDispatcher;
import com.torsanex.app.enrollment.Wire;
import com.torsanex.app.owner.OwnerReserveBootstrap;
import com.torsanex.app.profile.EncryptedNaiveProfileStore;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.amnezia.awg.config.Config;

/**
 * Refreshes the naive profile lease in the background.
 */
public final class AutomaticNaiveProfile {
  private static final String AUDIENCE = "torsanex-android-pilot";
  /**
   * A single process-wide dispatcher whose one executor thread serializes refresh tasks; it is
   * given elapsedRealtime, a clock that does not jump when wall time changes.
   */
  private static final ReserveRefreshDispatcher REFRESH = new ReserveRefreshDispatcher(
          Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "nordval-reserve-profile");
            // Daemon, so this thread never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
          }), () -> SystemClock.elapsedRealtime());

  private AutomaticNaiveProfile() {
  }

  public static void requestRefresh(
          final Context context, final BooleanSupplier current) {
    requestRefresh(context, current, null);
  }

  public static void requestRefresh(
          final Context context,
          final BooleanSupplier current,
          final Consumer<NaiveProfileVerifier.Lease> available) {
    // The application context lets the queued tasks avoid holding on to an Activity.
    final Context application = context.getApplicationContext();
    // current goes to the dispatcher, and the availability callback below checks it again before
    // delivering a lease.
    REFRESH.request(current, () -> {
              try {
                refresh(application);
              } catch (Exception | LinkageError exception) {
                ErrorReporting.record(
                        SafeError.Operation.profile_load,
                        SafeError.Protocol.naive,
                        exception);
              }
            },
            available == null ? null : () -> {
      try {
        final Optional<NaiveProfileVerifier.Lease> cached = createStore(
                application).loadCurrent(System.currentTimeMillis() / 1000L);
        if (cached.isPresent()) {
          // try-with-resources closes the lease right after the callback returns, so available
          // must not keep it.
          try (NaiveProfileVerifier.Lease lease = cached.get()) {
            if (current.getAsBoolean()) {
              available.accept(lease);
            }
          }
        }
      } catch (Exception | LinkageError exception) {
        ErrorReporting.record(SafeError.Operation.profile_load,
                SafeError.Protocol.naive, exception);
      }
    });
  }

  private static NaiveProfileVerifier verifier(final Context context)
          throws IOException, GeneralSecurityException {
    // Any failure to read or bind the owner config, including one thrown by currentOwner, becomes
    // a single IOException that drops the cause.
    try {
      final Config owner =
              OwnerReserveBootstrap.currentOwner(context);
      if (owner != null) {
        return OwnerReserveBootstrap.verifier(
                owner.getInterface().getKeyPair().getPublicKey().getBytes());
      }
    } catch (Exception exception) {
      throw new IOException("owner reserve binding unavailable");
    }
    if (!AutomaticEnrollment.configured()) {
      throw new IOException("managed profile unavailable");
    }
    final AndroidDeviceKeys keys = new AndroidDeviceKeys(context);
    final byte[] identity = keys.identityPublicSpki();
    final byte[] awg = keys.awgPublicKey();
    final Optional<StoredProfile> active =
            new EncryptedProfileStore(context).load();
    if (!active.isPresent()) {
      throw new IOException("managed profile unavailable");
    }
    final byte[] activeConfig = active.get().getConfigBytes();
    try {
      try {
        // The active profile must carry this device's AWG public key. A mismatch throws an
        // IOException that the next catch rethrows unchanged, while any parse error becomes
        // "managed profile invalid".
        if (!Arrays.equals(awg,
                ProfileImporter.parseAndValidate(activeConfig)
                        .getInterface().getKeyPair().getPublicKey().getBytes())) {
          throw new IOException("managed profile mismatch");
        }
      } catch (final IOException exception) {
        throw exception;
      } catch (final Exception exception) {
        throw new IOException("managed profile invalid");
      }
    } finally {
      // Wipes the decrypted config copy whether validation passed or threw.
      Arrays.fill(activeConfig, (byte) 0);
    }
    final Optional<StoredProfile> stored =
            new EncryptedProfileStore(context, "enrollment-manifest-v1.bin").load();
    if (!stored.isPresent()) {
      throw new IOException("enrollment binding unavailable");
    }
    final StringBuilder device = new StringBuilder();
    // The device id is the lowercase hex SHA-256 of the identity SPKI: each byte gives two digits,
    // so 0x3a becomes "3a" and 32 bytes yield 64 characters.
    for (final byte item : MessageDigest.getInstance("SHA-256").digest(identity)) {
      device.append(Character.forDigit((item & 0xff) >>> 4, 16));
      device.append(Character.forDigit(item & 0x0f, 16));
    }
    final byte[] spki = Base64.getDecoder().decode(
            BuildConfig.ENROLLMENT_SIGNING_SPKI);
    // The cached manifest must verify for this device id and AWG key at the current time. The peer
    // value it yields is bound into the returned verifier.
    final String peer = new ManifestVerifier(spki, AUDIENCE).verifiedCachedPeer(
            stored.get().getConfigBytes(), device.toString(), Wire.b64(awg),
            System.currentTimeMillis() / 1000L);
    return new NaiveProfileVerifier(spki, AUDIENCE, device.toString(),
            Wire.b64(awg), peer);
  }

  public static EncryptedNaiveProfileStore createStore(final Context context)
          throws IOException, GeneralSecurityException {
    return new EncryptedNaiveProfileStore(context, verifier(context));
  }

  public static void refresh(final Context context)
          throws IOException, GeneralSecurityException {
    try {
      // An owner config takes precedence and skips the managed path entirely.
      if (OwnerReserveBootstrap.currentOwner(context) != null) {
        OwnerReserveBootstrap.refresh(context);
        return;
      }
    } catch (Exception exception) {
      throw new IOException("owner reserve refresh unavailable");
    }
    final NaiveProfileVerifier verifier = verifier(context);
    final EncryptedNaiveProfileStore store =
            new EncryptedNaiveProfileStore(context, verifier);
    final long now = System.currentTimeMillis() / 1000L;
    // Returns early while the cached lease is still fresh under NaiveLeaseRefreshPolicy; the lease
    // is closed either way.
    final Optional<NaiveProfileVerifier.Lease> cached = store.loadCurrent(now);
    if (cached.isPresent()) {
      try (NaiveProfileVerifier.Lease lease = cached.get()) {
        if (!NaiveLeaseRefreshPolicy.needsRefresh(
                lease.issuedAt, lease.expiresAt, now)) {
          return;
        }
      }
    }
    // Tries the candidate networks through NaiveProfileAttempts. Each attempt builds a client
    // whose HTTPS connections open on that network, and store.minimumVersion() sets the version
    // floor.
    final byte[] envelope = NaiveProfileAttempts.request(
            ControlPlaneNetworks.candidates(context), network ->
                    new NaiveProfileClient(new AndroidDeviceKeys(context),
                    new HttpsEnrollmentTransport(Collections.singletonList(URI.create(
                            BuildConfig.ENROLLMENT_URL)),
                            url -> (HttpsURLConnection) network.openConnection(url)),
                    verifier, () -> System.currentTimeMillis() / 1000L),
            store.minimumVersion());
    try {
      // Rebuilding the verifier re-reads the profile and manifest. A different storage binding
      // means they changed during the request, so the envelope is not committed.
      if (!Arrays.equals(verifier.storageBinding(), verifier(context)
              .storageBinding())) {
        throw new GeneralSecurityException(
                "profile changed during prefetch");
      }
      store.commit(envelope, System.currentTimeMillis() / 1000L);
    } finally {
      // Wipes the fetched envelope after a commit or a failure.
      Arrays.fill(envelope, (byte) 0);
    }
  }
}
