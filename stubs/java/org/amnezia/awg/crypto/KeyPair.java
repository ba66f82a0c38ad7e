// Stand-in for the AmneziaWG library's KeyPair: Curve25519 keys, the public one computed by the JDK's X25519.
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Holds a private key and derives its public key by an X25519 agreement with the base point.
 * Unlike the library, which computes Curve25519 in its own code, this stub's constructors throw
 * IllegalStateException on a JVM whose providers lack X25519.
 */
public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random, clamped private key. */
    public KeyPair() {
        this(random());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] scalar = privateKey.getBytes();
        byte[] point = null;
        try {
            // X25519 of the private key with the base point u = 9 is the public key.
            KeyFactory factory = KeyFactory.getInstance("X25519");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, scalar)));
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            point = agreement.generateSecret();
            publicKey = Key.fromBytes(point);
        } catch (GeneralSecurityException | KeyFormatException failure) {
            throw new IllegalStateException("X25519 unavailable", failure);
        } finally {
            Arrays.fill(scalar, (byte) 0);
            if (point != null) Arrays.fill(point, (byte) 0);
        }
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static Key random() {
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        raw[0] &= (byte) 248;
        raw[31] = (byte) ((raw[31] & 127) | 64);
        try {
            return Key.fromBytes(raw);
        } catch (KeyFormatException impossible) {
            throw new IllegalStateException(impossible);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }
}
