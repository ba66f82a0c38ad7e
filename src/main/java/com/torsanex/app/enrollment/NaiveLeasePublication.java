package com.torsanex.app.enrollment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** The latest committed lease, published in-process so a running Naive session can renew. */
public final class NaiveLeasePublication {
    private static volatile Snapshot latest;

    private NaiveLeasePublication() {}

    /**
     * SHA-256 over everything a running session depends on except the validity: binding, endpoint
     * and credentials. The caller owns and wipes the result.
     */
    public static byte[] credentialBinding(NaiveProfileVerifier.Lease lease) {
        char[] username = lease.copyUsername();
        char[] password = lease.copyPassword();
        byte[] user = new String(username).getBytes(StandardCharsets.UTF_8);
        byte[] pass = new String(password).getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((lease.deviceId + "\n" + lease.awgPublicKey + "\n" + lease.peerId + "\n"
                    + lease.endpointId + "\n" + lease.endpointDomain + "\n" + lease.endpointPort
                    + "\n" + lease.pinnedIpv4 + "\n").getBytes(StandardCharsets.US_ASCII));
            digest.update(user);
            digest.update((byte) '\n');
            digest.update(pass);
            return digest.digest();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        } finally {
            Arrays.fill(username, '\0');
            Arrays.fill(password, '\0');
            Arrays.fill(user, (byte) 0);
            Arrays.fill(pass, (byte) 0);
        }
    }

    /** Called by the store once a lease is durably committed. */
    public static void publish(NaiveProfileVerifier.Lease lease, long wallMillis,
            long elapsedMillis) {
        latest = new Snapshot(lease.version, lease.expiresAt, wallMillis, elapsedMillis,
                credentialBinding(lease));
    }

    public static Snapshot latest() {
        return latest;
    }

    public static final class Snapshot {
        public final long version, expiresAt, committedWallMillis, committedElapsedMillis;
        private final byte[] binding;

        private Snapshot(long version, long expiresAt, long committedWallMillis,
                long committedElapsedMillis, byte[] binding) {
            this.version = version;
            this.expiresAt = expiresAt;
            this.committedWallMillis = committedWallMillis;
            this.committedElapsedMillis = committedElapsedMillis;
            this.binding = binding;
        }

        public boolean matches(byte[] credentialBinding) {
            return MessageDigest.isEqual(binding, credentialBinding);
        }
    }
}
