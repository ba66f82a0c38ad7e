// Stand-in for the device's Android Keystore: provider "AndroidKeyStore" keeping plain JDK keys in memory; installed by the host, never by the app.
package stub.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static final String NAME = "AndroidKeyStore";
    /** Alias to a KeyPair or a SecretKey. */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        service("KeyStore", NAME, Store::new);
        service("KeyPairGenerator", "EC", Pairs::new);
        service("KeyGenerator", "AES", Secrets::new);
    }

    /** Registers the provider with an empty store, as on a fresh device. */
    public static synchronized void install() {
        // Entries live only in this process's memory and are wiped here, whereas the device
        // Keystore keeps keys across app restarts.
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private void service(String type, String algorithm, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, factory.getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return factory.get();
            }
        });
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static final class Pairs extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Only the alias, key size and curve of the spec are used; its purposes, block modes,
            // paddings and authentication rules are not enforced, as the Android Keystore enforces
            // them.
            spec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The provider is added last, so this is the JDK's own EC generator.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    private static final class Secrets extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // An unset key size gives a 256-bit key here, where the Android Keystore's AES default
            // is 128 bits.
            byte[] raw = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            Arrays.fill(raw, (byte) 0);
            ENTRIES.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            // The plain JDK key is returned, so its material can be read through getEncoded,
            // unlike Android Keystore keys, which give none.
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            // Android returns a real X.509 certificate for a key pair; this one has no encoding
            // and cannot be verified.
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The Android Keystore accepts imported keys through setKeyEntry; this stub refuses
            // them.
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }
    }

    /** Carries only the public key, which is all the app reads from a Keystore certificate. */
    private static final class KeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey key;

        private KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("no certificate body in the stand-in");
        }

        @Override
        public void verify(PublicKey verifier) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey verifier, String provider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Keystore certificate of an " + key.getAlgorithm() + " key";
        }
    }
}
