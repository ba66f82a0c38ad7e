package com.torsanex.app.enrollment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the owner reserve lease sealed to the owner's Curve25519 key: X25519 with an ephemeral
 * key, AES-256-GCM under SHA-256(domain, secret, ephemeral, owner), the two keys as AAD.
 */
public final class OwnerReserveEnvelope {
    static final String[] FIELDS = {"schema", "ephemeral", "nonce", "sealed"};
    static final byte[] DOMAIN = "torsanex.owner-reserve.v1\n".getBytes(StandardCharsets.US_ASCII);
    /** DER prefixes of an X25519 PKCS#8 private key and X.509 public key, 32 raw bytes follow. */
    private static final byte[] PRIVATE_PREFIX = {0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06,
            0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20};
    private static final byte[] PUBLIC_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65,
            0x6e, 0x03, 0x21, 0x00};

    private OwnerReserveEnvelope() {}

    /** Returns the plaintext, an ordinary signed lease envelope; the caller wipes it. */
    public static byte[] open(byte[] envelope, byte[] ownerPrivateKey, byte[] ownerPublicKey)
            throws GeneralSecurityException {
        byte[] secret = null, key = null, encoded = null;
        try {
            if (envelope == null || ownerPrivateKey == null || ownerPrivateKey.length != 32
                    || ownerPublicKey == null || ownerPublicKey.length != 32) throw rejected();
            Map<String, String> fields = Wire.decode(envelope, FIELDS, 24000);
            if (!"1".equals(fields.get("schema"))) throw rejected();
            byte[] ephemeral = Wire.unb64(fields.get("ephemeral"), 32);
            byte[] nonce = Wire.unb64(fields.get("nonce"), 12);
            byte[] sealed = Wire.unb64(fields.get("sealed"), 16384);
            if (ephemeral.length != 32 || nonce.length != 12) throw rejected();
            KeyFactory factory = KeyFactory.getInstance("XDH");
            encoded = concat(PRIVATE_PREFIX, ownerPrivateKey);
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(encoded)));
            agreement.doPhase(factory.generatePublic(
                    new X509EncodedKeySpec(concat(PUBLIC_PREFIX, ephemeral))), true);
            secret = agreement.generateSecret();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(secret);
            digest.update(ephemeral);
            key = digest.digest(ownerPublicKey);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(ephemeral);
            cipher.updateAAD(ownerPublicKey);
            return cipher.doFinal(sealed);
        } catch (IllegalArgumentException error) {
            throw rejected();
        } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
        }
    }

    private static byte[] concat(byte[] prefix, byte[] value) {
        byte[] out = Arrays.copyOf(prefix, prefix.length + value.length);
        System.arraycopy(value, 0, out, prefix.length, value.length);
        return out;
    }

    private static GeneralSecurityException rejected() {
        return new GeneralSecurityException("owner reserve rejected");
    }
}
