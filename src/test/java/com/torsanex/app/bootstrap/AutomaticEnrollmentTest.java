/*
 * Runs AutomaticEnrollment against a local ControlPlane server and checks what it stores: the
 * issued profile, bound to this device's AWG key, and the signed manifest kept encrypted, whose
 * display name holds its version. The first test shows that the stored version acts as a lower
 * bound for later enrollments. The second test takes the stored manifest envelope and calls
 * ManifestVerifier directly. It checks that the unchanged envelope is accepted and that a changed
 * signature, another device's id and a time two days later are each rejected.
 */
package com.torsanex.app.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.enrollment.AndroidDeviceKeys;
import com.torsanex.app.enrollment.ManifestVerifier;
import com.torsanex.app.enrollment.Wire;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.controlplane.ControlPlane;
import stub.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutomaticEnrollmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file name that enrollment writes its manifest to, so the test can read and
     * overwrite that manifest.
     */
    private final EncryptedProfileStore manifests =
            new EncryptedProfileStore(context, "enrollment-manifest-v1.bin");
    private ControlPlane server;

    @Before
    public void start() throws Exception {
        // Installed before the server starts and before either test touches any keys.
        AndroidKeyStoreProvider.install();
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void enrollsFreeProfileAndKeepsStoredVersionAsFloor() throws Exception {
        StoredProfile profile = new AutomaticEnrollment(context).attempt().get();
        assertEquals("Бесплатный доступ · 300 МБ/сутки", profile.getDisplayName());
        // The interface public key in the issued profile must equal this device's AWG public key.
        assertArrayEquals(new AndroidDeviceKeys(context).awgPublicKey(), ProfileImporter
                .parseAndValidate(profile.getConfigBytes()).getInterface().getKeyPair()
                .getPublicKey().getBytes());
        // The stored manifest's display name holds its version, which is 1 after the first
        // enrollment.
        assertEquals("1", manifests.load().get().getDisplayName());

        // A repeat enrollment with the stored version at 1 still succeeds.
        assertTrue(new AutomaticEnrollment(context).attempt().isPresent());
        // Rewriting the stored version to 2 while keeping the same envelope makes the next attempt
        // throw GeneralSecurityException.
        manifests.save(new StoredProfile("2", manifests.load().get().getConfigBytes()));
        assertThrows(GeneralSecurityException.class, () -> new AutomaticEnrollment(context).attempt());
    }

    @Test
    public void refusesForgedForeignOrExpiredManifest() throws Exception {
        new AutomaticEnrollment(context).attempt();
        byte[] envelope = manifests.load().get().getConfigBytes();
        AndroidDeviceKeys keys = new AndroidDeviceKeys(context);
        // The device id is the SHA-256 of the identity public key written as 64 hex digits; %064x
        // restores the leading zeros that BigInteger drops.
        String device = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(keys.identityPublicSpki())));
        String awg = Wire.b64(keys.awgPublicKey());
        ManifestVerifier verifier = new ManifestVerifier(
                Base64.getDecoder().decode(BuildConfig.ENROLLMENT_SIGNING_SPKI), "torsanex-android-pilot");
        // Seconds since the epoch, the same unit as the two-day offset below.
        long now = System.currentTimeMillis() / 1000L;
        assertEquals("ready", verifier.verify(envelope, device, awg, now, 1).state);

        String text = new String(envelope, StandardCharsets.US_ASCII);
        // "signature=" is 10 characters long, so adding 20 points 10 characters into the signature
        // value.
        int at = text.indexOf("signature=") + 20;
        // Swaps that one character between A and B, so the text stays ASCII but no longer matches
        // the signature.
        byte[] forged = (text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A')
                + text.substring(at + 1)).getBytes(StandardCharsets.US_ASCII);
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(forged, device, awg, now, 1));
        assertThrows(GeneralSecurityException.class,
                () -> verifier.verify(envelope, "0".repeat(64), awg, now, 1));
        assertThrows(GeneralSecurityException.class,
                () -> verifier.verify(envelope, device, awg, now + 2 * 86_400L, 1));
    }
}
