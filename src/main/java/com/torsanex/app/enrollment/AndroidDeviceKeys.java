/*
 * Keeps the device's enrollment keys: a P-256 signing key held in the Android Keystore, and an awg
 * key pair whose private half sits on disk encrypted under a Keystore AES-GCM key. initialize
 * creates all three pieces once, and later calls to it only reload the stored key. The other
 * methods read the identity public key, sign data with it, or decrypt the awg key when asked. The
 * GCM additional data is the identity's encoded public key, so the file decrypts only while that
 * same identity key exists. Every public method takes one static lock shared by all instances, so
 * Keystore and file access from any instance runs one call at a time.
 */
package com.torsanex.app.enrollment;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyFormatException;
import org.amnezia.awg.crypto.KeyPair;

public final class AndroidDeviceKeys implements EnrollmentClient.DeviceKeys {
    private static final Object LOCK = new Object();
    private static final String STORE = "AndroidKeyStore";
    private static final String IDENTITY = "torsanex.enrollment.identity.v1";
    private static final String WRAPPING = "torsanex.enrollment.awg-wrap.v1";
    /**
     * Holds 60 bytes in the no-backup files directory: a 12-byte GCM IV followed by 48 bytes of
     * ciphertext and tag.
     */
    private final AtomicFile awgFile;

    public AndroidDeviceKeys(Context context) {
        awgFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "enrollment-awg-v1.bin"));
    }

    public void initialize() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            KeyStore store = store();
            // An existing identity means setup already ran, so instead of generating anything it
            // loads the awg key, which throws unless the wrapping key and file are present and
            // decrypt.
            if (store.containsAlias(IDENTITY)) { loadAwg(); return; }
            // With no identity key, a leftover file or wrapping key could not match a newly
            // generated identity, so it stops rather than overwrite them.
            if (awgFile.getBaseFile().exists() || store.containsAlias(WRAPPING)) {
                throw new IOException("enrollment storage incomplete");
            }
            KeyPairGenerator identity = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
            identity.initialize(new KeyGenParameterSpec.Builder(IDENTITY, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            // The identity has to exist before encryption because its public key is the additional
            // data passed to the cipher below.
            identity.generateKeyPair();

            KeyGenerator wrapping = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
            wrapping.init(new KeyGenParameterSpec.Builder(WRAPPING,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            SecretKey key = wrapping.generateKey();

            // Creates a fresh awg key pair in memory; only its private bytes are persisted, and
            // loadAwg rebuilds the pair from them.
            KeyPair client = new KeyPair();
            byte[] raw = client.getPrivateKey().getBytes();
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is supplied, so the Keystore cipher generates one, which is read back
                // through getIV when writing the file.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.updateAAD(identityPublicSpki());
                byte[] ciphertext = cipher.doFinal(raw);
                // Pins the layout loadAwg expects: a 12-byte IV, then 48 bytes made of the 32 key
                // bytes plus the 16-byte tag; any other size is rejected rather than written as a
                // file that could not be read back.
                if (cipher.getIV().length != 12 || ciphertext.length != 48) {
                    throw new GeneralSecurityException("enrollment storage rejected");
                }
                // AtomicFile makes the new contents visible only on finishWrite, and failWrite
                // discards the partial write, so readers see either no file or a complete one.
                FileOutputStream output = awgFile.startWrite();
                try {
                    output.write(cipher.getIV());
                    output.write(ciphertext);
                    awgFile.finishWrite(output);
                } catch (IOException failure) {
                    awgFile.failWrite(output);
                    throw new IOException("enrollment storage unavailable");
                }
            } finally {
                // Wipes the plaintext private key copy whether encryption succeeds or throws.
                Arrays.fill(raw, (byte) 0);
            }
        }
    }

    @Override public byte[] identityPublicSpki() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            KeyStore store = store();
            if (!store.containsAlias(IDENTITY)) throw new GeneralSecurityException("enrollment identity unavailable");
            // The Keystore exposes the public key through the certificate it issued for the pair;
            // getEncoded returns the X.509 SubjectPublicKeyInfo bytes.
            return store.getCertificate(IDENTITY).getPublicKey().getEncoded();
        }
    }

    @Override public byte[] awgPublicKey() throws GeneralSecurityException, IOException {
        synchronized (LOCK) { return loadAwg().getPublicKey().getBytes(); }
    }

    /**
     * Not part of DeviceKeys; it decrypts the file again on every call and returns the private
     * key.
     */
    public Key localAwgPrivateKey() throws GeneralSecurityException, IOException {
        synchronized (LOCK) { return loadAwg().getPrivateKey(); }
    }

    @Override public byte[] sign(byte[] data) throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            // Rejects input over 4096 bytes before touching the Keystore.
            if (data.length > 4096) throw Wire.invalid();
            KeyStore store = store();
            if (!store.containsAlias(IDENTITY)) throw new GeneralSecurityException("enrollment identity unavailable");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // Keystore entries take no password, hence null; the returned key is a handle whose
            // material stays in the Keystore.
            signature.initSign((PrivateKey) store.getKey(IDENTITY, null));
            signature.update(data);
            return signature.sign();
        }
    }

    /**
     * Caller must hold LOCK. It reads exactly 60 bytes, failing on a short file or on any extra
     * byte, then decrypts with the first 12 as IV and a 128-bit tag; a different identity key or
     * altered bytes make doFinal throw AEADBadTagException.
     */
    private KeyPair loadAwg() throws GeneralSecurityException, IOException {
        KeyStore store = store();
        if (!store.containsAlias(WRAPPING)) throw new GeneralSecurityException("enrollment storage incomplete");
        byte[] stored = new byte[60];
        try (FileInputStream input = awgFile.openRead()) {
            int offset = 0;
            while (offset < stored.length) {
                int read = input.read(stored, offset, stored.length - offset);
                if (read < 0) throw new IOException("enrollment storage rejected");
                offset += read;
            }
            if (input.read() != -1) throw new IOException("enrollment storage rejected");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, store.getKey(WRAPPING, null),
                new GCMParameterSpec(128, stored, 0, 12));
        // identityPublicSpki takes LOCK again, which works because Java monitors are reentrant.
        cipher.updateAAD(identityPublicSpki());
        byte[] raw = cipher.doFinal(stored, 12, 48);
        try { return new KeyPair(Key.fromBytes(raw)); }
        catch (KeyFormatException failure) { throw new GeneralSecurityException("enrollment storage rejected"); }
        finally { Arrays.fill(raw, (byte) 0); }
    }

    /**
     * Each call returns a freshly loaded handle; load(null) is how the Android Keystore provider
     * is opened, since it takes no stream or password.
     */
    private static KeyStore store() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        return store;
    }
}
