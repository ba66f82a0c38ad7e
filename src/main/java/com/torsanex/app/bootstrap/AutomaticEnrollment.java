/*
 * Runs one enrollment pass. It checks configuration, prepares device keys and reads the last
 * stored signed manifest to get a minimum version. It then requests a fresh verified manifest and,
 * when its state is "ready", merges the local AWG private key into the manifest's public profile.
 * The new envelope is saved with its version whether or not a profile was produced, so the next
 * attempt passes that version as its floor. An empty Optional means the state was not ready.
 */
package com.torsanex.app.bootstrap;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.enrollment.AndroidDeviceKeys;
import com.torsanex.app.enrollment.EnrollmentClient;
import com.torsanex.app.enrollment.HttpsEnrollmentTransport;
import com.torsanex.app.enrollment.ManifestVerifier;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;

public final class AutomaticEnrollment {
  private final AndroidDeviceKeys keys;
  /**
   * Reuses the profile store format for the last signed manifest: the display name holds the
   * version as a decimal string, and the config bytes hold the signed envelope.
   */
  private final EncryptedProfileStore manifests;

  public AutomaticEnrollment(final Context context) {
    this.keys = new AndroidDeviceKeys(context);
    this.manifests = new EncryptedProfileStore(
            context, "enrollment-manifest-v1.bin");
  }

  /**
   * True only when both the endpoint and the verification key settings are non-empty. attempt()
   * refuses to run otherwise.
   */
  public static boolean configured() {
    return !BuildConfig.ENROLLMENT_URL.isEmpty()
            && !BuildConfig.ENROLLMENT_SIGNING_SPKI.isEmpty();
  }

  public Optional<StoredProfile> attempt() throws Exception {
    if (!configured()) {
      throw new IllegalStateException("enrollment not configured");
    }
    keys.initialize();
    final Optional<StoredProfile> cached = manifests.load();
    // With nothing cached the floor is 0. A non-numeric stored name throws NumberFormatException
    // before any request is made.
    final long minimumVersion = cached.isPresent()
            ? Long.parseLong(cached.get().getDisplayName()) : 0L;
    if (minimumVersion < 0) {
      throw new IllegalStateException("invalid stored version");
    }
    final EnrollmentClient client = new EnrollmentClient(keys,
            new HttpsEnrollmentTransport(Collections.singletonList(URI.create(
                    BuildConfig.ENROLLMENT_URL))),
            new ManifestVerifier(Base64.getDecoder().decode(
                    BuildConfig.ENROLLMENT_SIGNING_SPKI),
                    "torsanex-android-pilot"),
            () -> System.currentTimeMillis() / 1000L);
    final ManifestVerifier.VerifiedManifest manifest =
            client.request("enroll", minimumVersion);
    StoredProfile profile = null;
    if ("ready".equals(manifest.state)) {
      final byte[] configuration = EnrollmentProfileAssembler.assemble(
              manifest.publicProfile(), keys.localAwgPrivateKey().toBase64());
      // Parsed only so a malformed assembled config throws before anything is saved; the parse
      // result is unused.
      ProfileImporter.parseAndValidate(configuration);
      profile = new StoredProfile("Бесплатный доступ · 300 МБ/сутки", configuration);
    }
    manifests.save(new StoredProfile(Long.toString(manifest.version),
            manifest.signedEnvelope()));
    return Optional.ofNullable(profile);
  }
}
