/*
 * Tests the owner reserve path in two ways. The first test enrolls an ordinary device against the
 * stub server, then checks that it has no owner, that a reserve refresh writes no lease file, and
 * that asking for a verifier throws IOException. The second test seals a payload the way the
 * reserve server does: an ephemeral X25519 agreement, a SHA-256 key derivation and AES-GCM. It
 * then checks that OwnerReserveEnvelope.open returns the payload only for the untampered envelope
 * and the matching key pair.
 */
package com.torsanex.app.owner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.enrollment.AndroidDeviceKeys;
import com.torsanex.app.enrollment.OwnerReserveEnvelope;
import com.torsanex.app.enrollment.Wire;
import com.torsanex.app.profile.EncryptedProfileStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.controlplane.ControlPlane;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OwnerReserveTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bootstrapDoesNothingForANonOwnerDevice() throws Exception {
        // The server runs only for enrollment and is stopped in finally, so the refresh below runs
        // with no server reachable.
        ControlPlane server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        try {
            DeviceHost.boot();
            new EncryptedProfileStore(context).save(new AutomaticEnrollment(context).attempt().get());
        } finally {
            server.stop();
        }
        assertNull(OwnerReserveBootstrap.currentOwner(context));
        OwnerReserveBootstrap.refresh(context);
        assertFalse(new File(context.getNoBackupFilesDir(), "naive-lease-v1.bin").exists());
        assertThrows(IOException.class, () -> OwnerReserveBootstrap.verifier(
                new AndroidDeviceKeys(context).awgPublicKey()));
    }

    @Test
    public void envelopeOpensOnlyUntamperedForItsKey() throws Exception {
        KeyPair owner = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        // open returns these bytes unchanged, even though the signature field holds no real
        // signature.
        byte[] lease = "payload=AA\nsignature=AA\n".getBytes(StandardCharsets.US_ASCII);
        String sealed = seal(lease, raw(owner.getPublic().getEncoded()));
        assertArrayEquals(lease, OwnerReserveEnvelope.open(bytes(sealed),
                raw(owner.getPrivate().getEncoded()), raw(owner.getPublic().getEncoded())));

        // "sealed=" is 7 characters long, so this flips the first character of the ciphertext, and
        // GCM authentication must then fail.
        int at = sealed.indexOf("sealed=") + 7;
        String tampered = sealed.substring(0, at) + (sealed.charAt(at) == 'A' ? 'B' : 'A')
                + sealed.substring(at + 1);
        assertThrows(GeneralSecurityException.class, () -> OwnerReserveEnvelope.open(
                bytes(tampered), raw(owner.getPrivate().getEncoded()),
                raw(owner.getPublic().getEncoded())));
        // Another key pair gives a different shared secret and so a different AES key, and
        // decryption fails.
        KeyPair foreign = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        assertThrows(GeneralSecurityException.class, () -> OwnerReserveEnvelope.open(
                bytes(sealed), raw(foreign.getPrivate().getEncoded()),
                raw(foreign.getPublic().getEncoded())));
    }

    /** The sealing side, as the reserve server does it for the owner's key. */
    private static String seal(byte[] plaintext, byte[] ownerPublic) throws Exception {
        // A new ephemeral key pair is made for each seal, and its raw public half goes into the
        // envelope.
        KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] ephemeralPublic = raw(ephemeral.getPublic().getEncoded());
        // One provider for both keys: Robolectric puts Conscrypt before the JDK's own.
        KeyFactory keys = KeyFactory.getInstance("XDH");
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        // The private key is rebuilt through the XDH factory so that it comes from the same
        // provider as the public key built below.
        agreement.init(keys.generatePrivate(
                new PKCS8EncodedKeySpec(ephemeral.getPrivate().getEncoded())));
        // The ephemeral key's X.509 encoding ends with the 32-byte raw key, so copying it and
        // overwriting those last bytes with the owner's raw key yields an encoded owner key.
        byte[] encoded = ephemeral.getPublic().getEncoded();
        System.arraycopy(ownerPublic, 0, encoded, encoded.length - 32, 32);
        agreement.doPhase(keys.generatePublic(new X509EncodedKeySpec(encoded)), true);
        // AES key = SHA-256 of the label line, the shared secret, the ephemeral public key and,
        // through digest(ownerPublic), the owner public key, in that order.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("torsanex.owner-reserve.v1\n".getBytes(StandardCharsets.US_ASCII));
        digest.update(agreement.generateSecret());
        digest.update(ephemeralPublic);
        // A 12-byte nonce and a 128-bit tag; the nonce is sent in the envelope.
        byte[] nonce = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest.digest(ownerPublic), "AES"),
                new GCMParameterSpec(128, nonce));
        // Both public keys are authenticated as associated data, ephemeral first, so the opening
        // side must supply them in the same order.
        cipher.updateAAD(ephemeralPublic);
        cipher.updateAAD(ownerPublic);
        // The envelope has four lines: schema, ephemeral key, nonce, and the ciphertext with its
        // tag appended.
        return "schema=1\nephemeral=" + Wire.b64(ephemeralPublic) + "\nnonce=" + Wire.b64(nonce)
                + "\nsealed=" + Wire.b64(cipher.doFinal(plaintext)) + "\n";
    }

    /**
     * Keeps the last 32 bytes, which are where these key encodings hold the raw X25519 key.
     */
    private static byte[] raw(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
