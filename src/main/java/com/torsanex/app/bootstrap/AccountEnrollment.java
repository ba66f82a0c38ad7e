/*
 * Prepares device keys and runs a single enrollment request for the account start flow.
 * initialize() sets up the Android device keys, and enroll() builds a one-shot client from the
 * build-configured endpoint and signing key, then sends an "enroll" request. The verified result
 * is not kept, so only a thrown exception reaches the caller.
 */
package com.torsanex.app.bootstrap;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.account.AccountClient;
import com.torsanex.app.enrollment.AndroidDeviceKeys;
import com.torsanex.app.enrollment.EnrollmentClient;
import com.torsanex.app.enrollment.HttpsEnrollmentTransport;
import com.torsanex.app.enrollment.ManifestVerifier;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;

public final class AccountEnrollment implements AccountClient.StartPreparation {
  /**
   * Created once per instance and shared by initialize() and enroll().
   */
  private final AndroidDeviceKeys keys;

  public AccountEnrollment(final Context context) {
    this.keys = new AndroidDeviceKeys(context);
  }

  @Override
  public void initialize() throws IOException, GeneralSecurityException {
    keys.initialize();
  }

  @Override
  public void enroll() throws IOException, GeneralSecurityException {
    final EnrollmentClient client = new EnrollmentClient(keys,
            new HttpsEnrollmentTransport(Collections.singletonList(URI.create(
                    BuildConfig.ENROLLMENT_URL))),
            new ManifestVerifier(Base64.getDecoder().decode(
                    BuildConfig.ENROLLMENT_SIGNING_SPKI),
                    "torsanex-android-pilot"),
            () -> System.currentTimeMillis() / 1000L);
    // A minimum version of 0 accepts any manifest version, and the returned manifest is dropped.
    client.request("enroll", 0L);
  }
}
