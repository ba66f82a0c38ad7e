package com.torsanex.app.enrollment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

/** Verifies a signed Naive lease bound to one device, AWG key and peer. */
public final class NaiveProfileVerifier {
    /** 24 h, the longest lease NativeLeaseLifetime accepts. */
    private static final long MAX_LIFETIME = 24L * 60 * 60;

    static final String[] FIELDS = {"schema", "audience", "device", "awg", "peer", "version",
            "issued", "expires", "endpoint", "domain", "port", "ipv4", "username", "password"};
    static final byte[] DOMAIN = "torsanex.naive.v1\n".getBytes(StandardCharsets.US_ASCII);

    private final PublicKey key;
    private final byte[] spki;
    private final String audience, device, awg, peer;

    public NaiveProfileVerifier(byte[] spki, String audience, String device, String awgB64,
            String peer) throws GeneralSecurityException {
        key = Wire.p256(spki);
        try {
            if (audience == null || !audience.matches("[A-Za-z0-9._-]{1,64}")
                    || device == null || !device.matches("[a-f0-9]{64}")
                    || Wire.unb64(awgB64, 32).length != 32
                    || peer == null || !peer.matches("[a-f0-9]{32}")) throw rejected();
        } catch (IllegalArgumentException error) {
            throw rejected();
        }
        this.spki = spki.clone();
        this.audience = audience;
        this.device = device;
        awg = awgB64;
        this.peer = peer;
    }

    /** SHA-256 over the key and every bound value: a stored lease opens only under the same. */
    public byte[] storageBinding() throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(DOMAIN);
        digest.update(spki);
        digest.update(("\n" + audience + "\n" + device + "\n" + awg + "\n" + peer)
                .getBytes(StandardCharsets.US_ASCII));
        return digest.digest();
    }

    /**
     * Signature first, then the binding; issued may lead the clock by 30 s, expiry is exclusive,
     * the lifetime is at most 24 h and the version must reach minimumVersion.
     */
    public Lease verify(byte[] envelope, long now, long minimumVersion)
            throws GeneralSecurityException {
        byte[] payload = null;
        try {
            if (envelope == null) throw rejected();
            Map<String, String> signed = Wire.decode(envelope, Wire.ENVELOPE, Wire.MAX_RESPONSE);
            payload = Wire.unb64(signed.get("payload"), 4096);
            Wire.verify(key, DOMAIN, payload, Wire.unb64(signed.get("signature"), 80));
            Map<String, String> fields = Wire.decode(payload, FIELDS, 4096);
            long version = Wire.positive(fields.get("version"));
            long issued = Wire.positive(fields.get("issued"));
            long expires = Wire.positive(fields.get("expires"));
            long port = Wire.positive(fields.get("port"));
            if (!"1".equals(fields.get("schema"))
                    || !audience.equals(fields.get("audience"))
                    || !device.equals(fields.get("device"))
                    || !awg.equals(fields.get("awg"))
                    || !peer.equals(fields.get("peer"))
                    || now < 0 || issued > now + 30 || expires <= now || expires <= issued
                    || expires - issued > MAX_LIFETIME || version < minimumVersion
                    || port > 65535
                    || !fields.get("endpoint").matches("[A-Za-z0-9._-]{1,64}")
                    || !fields.get("domain").matches("[A-Za-z0-9.-]{1,253}")
                    || !fields.get("ipv4").matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}"
                            + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])")
                    || !fields.get("username").matches("[A-Za-z0-9_-]{1,128}")
                    || !fields.get("password").matches("[A-Za-z0-9_-]{1,128}")) throw rejected();
            return new Lease(version, issued, expires, device, awg, peer, fields.get("endpoint"),
                    fields.get("domain"), (int) port, fields.get("ipv4"),
                    fields.get("username").toCharArray(), fields.get("password").toCharArray());
        } catch (IllegalArgumentException error) {
            throw rejected();
        } finally {
            if (payload != null) Arrays.fill(payload, (byte) 0);
        }
    }

    private static GeneralSecurityException rejected() {
        return new GeneralSecurityException("naive lease rejected");
    }

    /** A verified lease; close() wipes the credentials, after which no copy is handed out. */
    public static final class Lease implements AutoCloseable {
        public final long version, issuedAt, expiresAt;
        public final String deviceId, awgPublicKey, peerId;
        public final String endpointId, endpointDomain, pinnedIpv4;
        public final int endpointPort;
        private final char[] username, password;
        private boolean closed;

        private Lease(long version, long issuedAt, long expiresAt, String deviceId,
                String awgPublicKey, String peerId, String endpointId, String endpointDomain,
                int endpointPort, String pinnedIpv4, char[] username, char[] password) {
            this.version = version;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.deviceId = deviceId;
            this.awgPublicKey = awgPublicKey;
            this.peerId = peerId;
            this.endpointId = endpointId;
            this.endpointDomain = endpointDomain;
            this.endpointPort = endpointPort;
            this.pinnedIpv4 = pinnedIpv4;
            this.username = username;
            this.password = password;
        }

        public synchronized char[] copyUsername() {
            if (closed) throw new IllegalStateException("naive lease closed");
            return username.clone();
        }

        public synchronized char[] copyPassword() {
            if (closed) throw new IllegalStateException("naive lease closed");
            return password.clone();
        }

        @Override
        public synchronized void close() {
            Arrays.fill(username, '\0');
            Arrays.fill(password, '\0');
            closed = true;
        }
    }
}
