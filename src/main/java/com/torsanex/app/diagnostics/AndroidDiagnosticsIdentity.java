/*
 * Manages a secp256r1 key pair in the Android Keystore that signs diagnostic requests. initialize
 * creates the pair once under a fixed alias. identityPublicSpki exports the public half, and sign
 * produces SHA256withECDSA signatures. Both throw until initialize has created the key. Each
 * operation opens a freshly loaded KeyStore and runs under one static lock.
 */
package com.torsanex.app.diagnostics;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/** Android Keystore EC identity used to sign diagnostic requests. */
public final class AndroidDiagnosticsIdentity implements TelemetryClient.IdentityKeys {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "nordval.diagnostics.identity.v1";
    /**
     * Static, so the check-then-generate in initialize cannot interleave with another instance's
     * calls inside the process.
     */
    private static final Object LOCK = new Object();

    public void initialize() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            KeyStore store = store();
            // An existing key is kept, so initialize can be called repeatedly without replacing
            // the identity and its public key.
            if (store.containsAlias(ALIAS)) {
                return;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
    }

    /**
     * Returns the public key in its standard X.509 SubjectPublicKeyInfo encoding, taken from the
     * certificate the keystore holds for the alias.
     */
    @Override
    public byte[] identityPublicSpki() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            KeyStore store = store();
            if (!store.containsAlias(ALIAS)) {
                throw new GeneralSecurityException("diagnostic identity unavailable");
            }
            Certificate certificate = store.getCertificate(ALIAS);
            return certificate.getPublicKey().getEncoded();
        }
    }

    /**
     * Input is checked before the keystore is touched; signing then loads the private key under
     * the lock and signs the whole message in one update.
     */
    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException, IOException {
        // Bound the size of a message accepted for signing.
        if (message == null || message.length > 4096) {
            throw new GeneralSecurityException("diagnostic proof rejected");
        }
        synchronized (LOCK) {
            KeyStore store = store();
            if (!store.containsAlias(ALIAS)) {
                throw new GeneralSecurityException("diagnostic identity unavailable");
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // Keystore entries take no password here, hence the null protection argument.
            PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
            signature.initSign(key);
            signature.update(message);
            return signature.sign();
        }
    }

    /**
     * Loads the platform keystore with a null parameter, as the Android Keystore requires; each
     * call gets a new handle.
     */
    private static KeyStore store() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        return store;
    }
}
