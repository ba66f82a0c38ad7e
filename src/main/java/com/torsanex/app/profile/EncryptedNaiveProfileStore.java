package com.torsanex.app.profile;

import android.content.Context;
import android.os.SystemClock;

import com.torsanex.app.enrollment.NaiveLeasePublication;
import com.torsanex.app.enrollment.NaiveProfileVerifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Optional;

/**
 * The newest Naive lease envelope, encrypted like the profile, stored under the verifier's
 * storage binding with its version. A file written under another binding reads as absent.
 */
public final class EncryptedNaiveProfileStore {
    private static final Object LOCK = new Object();
    private final EncryptedProfileStore file;
    private final NaiveProfileVerifier verifier;
    private final String binding;

    public EncryptedNaiveProfileStore(Context context, NaiveProfileVerifier verifier)
            throws GeneralSecurityException {
        file = new EncryptedProfileStore(context, "naive-lease-v1.bin");
        this.verifier = verifier;
        StringBuilder hex = new StringBuilder();
        for (byte value : verifier.storageBinding()) {
            hex.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
        }
        binding = hex.toString();
    }

    /** The stored lease while it still verifies at now; the caller closes it. */
    public Optional<NaiveProfileVerifier.Lease> loadCurrent(long nowSeconds)
            throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            Optional<StoredProfile> stored = file.load();
            if (!stored.isPresent() || version(stored.get()) == 0) return Optional.empty();
            byte[] envelope = stored.get().getConfigBytes();
            try {
                return Optional.of(verifier.verify(envelope, nowSeconds, 0));
            } catch (GeneralSecurityException expired) {
                return Optional.empty();
            } finally {
                Arrays.fill(envelope, (byte) 0);
            }
        }
    }

    /** The version of the lease stored under this binding, expired or not; 0 when none. */
    public long minimumVersion() throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            Optional<StoredProfile> stored = file.load();
            return stored.isPresent() ? version(stored.get()) : 0;
        }
    }

    /** Verifies against the version floor, stores, then publishes the committed lease. */
    public void commit(byte[] envelope, long nowSeconds)
            throws GeneralSecurityException, IOException {
        synchronized (LOCK) {
            try (NaiveProfileVerifier.Lease lease =
                         verifier.verify(envelope, nowSeconds, minimumVersion())) {
                file.save(new StoredProfile(binding + " " + lease.version, envelope));
                NaiveLeasePublication.publish(lease, System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
            }
        }
    }

    private long version(StoredProfile stored) {
        String name = stored.getDisplayName();
        return name.startsWith(binding + " ")
                ? Long.parseLong(name.substring(binding.length() + 1)) : 0;
    }
}
