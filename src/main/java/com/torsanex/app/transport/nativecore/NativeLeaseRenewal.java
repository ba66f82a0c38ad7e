/*
 * Holds the credential binding, version, device id, AWG key and peer id of the first lease. It
 * advances the shared NativeLeaseLifetime only for leases that outrank the stored version. Both
 * apply paths bump version only after the lifetime accepts the renewal, so a refused renewal
 * leaves the version unchanged. mayReplace is a read-only pre-check.
 */
package com.torsanex.app.transport.nativecore;

import com.torsanex.app.enrollment.NaiveLeasePublication;
import com.torsanex.app.enrollment.NaiveProfileVerifier;

import java.security.MessageDigest;
import java.util.Arrays;

/** Version-gated app policy for advancing an active native lease. */
final class NativeLeaseRenewal {
    private final NativeLeaseLifetime lifetime;
    private final byte[] binding;
    private long version;
    private final String deviceId;
    private final String awgPublicKey;
    private final String peerId;

    NativeLeaseRenewal(NaiveProfileVerifier.Lease initial, NativeLeaseLifetime lifetime) {
        this.lifetime = lifetime;
        binding = NaiveLeasePublication.credentialBinding(initial);
        version = initial.version;
        deviceId = initial.deviceId;
        awgPublicKey = initial.awgPublicKey;
        peerId = initial.peerId;
    }

    /** Accepts only a newer, unexpired lease for the same device, AWG key and peer. */
    synchronized boolean mayReplace(NaiveProfileVerifier.Lease candidate, long wall) {
        // wall is in milliseconds and expiresAt in seconds: wall 1500999 gives 1500, so expiresAt
        // must be at least 1501. The credential binding is not checked here.
        return candidate.version > version
                && candidate.expiresAt > wall / 1000L
                && candidate.deviceId.equals(deviceId)
                && candidate.awgPublicKey.equals(awgPublicKey)
                && candidate.peerId.equals(peerId);
    }

    /** Renews from a lease whose credential binding matches the initial one. */
    synchronized boolean apply(NaiveProfileVerifier.Lease candidate,
                               long wall, long elapsed) {
        // The version is checked before a binding is computed, so older or equal versions are
        // refused without one.
        if (candidate.version <= version) return false;
        byte[] candidateBinding = NaiveLeasePublication.credentialBinding(candidate);
        try {
            if (!MessageDigest.isEqual(binding, candidateBinding)) return false;
            if (!lifetime.renew(candidate.expiresAt, wall, elapsed)) return false;
            version = candidate.version;
            return true;
        } finally {
            // Wipes the candidate's binding copy on every exit, including a throw from renew.
            Arrays.fill(candidateBinding, (byte) 0);
        }
    }

    /** Renews from a published snapshot using its committed timestamps. */
    synchronized boolean applyCommitted(NaiveLeasePublication.Snapshot publication,
                                        long wall, long elapsed) {
        // A null snapshot is refused, and the match against the stored binding is done by the
        // snapshot itself.
        if (publication == null || publication.version <= version
                || !publication.matches(binding)) return false;
        if (!lifetime.renewCommitted(publication.expiresAt,
                publication.committedWallMillis,
                publication.committedElapsedMillis, wall, elapsed)) return false;
        version = publication.version;
        return true;
    }
}
