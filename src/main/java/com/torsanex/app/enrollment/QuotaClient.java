/*
 * Fetches the device's daily quota status in two round trips and checks it. request() posts the
 * identity and AWG public keys to get a short-lived challenge. It signs a request bound to that
 * challenge with the device key and posts it to get the status. verify() checks the server's
 * signature over the returned payload, then cross-checks every field against the identity hash,
 * the AWG key, the configured audience and the clock before it builds an immutable Status.
 * request() is synchronized, so one instance runs one exchange at a time.
 */
package com.torsanex.app.enrollment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Fresh, signed daily quota status for the installed credential.  All
 * cryptography is local to the Android credential.
 */
public final class QuotaClient {

    static final String[] FIELDS = {
        "schema", "audience", "device", "awg", "peer", "issued", "expires",
        "day", "reset", "limit", "used", "state",
    };
    /**
     * Passed to Wire.verify as the domain argument alongside each status payload and its
     * signature.
     */
    static final byte[] DOMAIN =
        "torsanex.quota.v1\n".getBytes(StandardCharsets.US_ASCII);

    private final EnrollmentClient.DeviceKeys keys;
    private final EnrollmentClient.Transport transport;
    private final PublicKey serverKey;
    private final String audience;
    private final LongSupplier clock;

    public QuotaClient(EnrollmentClient.DeviceKeys deviceKeys,
                       EnrollmentClient.Transport requestTransport,
                       byte[] serverSigningPublicKeySpki,
                       String audienceValue, LongSupplier unixSeconds)
            throws GeneralSecurityException {
        keys = deviceKeys;
        transport = requestTransport;
        // Parses the server key up front, so a bad key fails the constructor.
        serverKey = Wire.p256(serverSigningPublicKeySpki);
        // verify() requires the status to echo this audience exactly.
        if (audienceValue == null
                || !audienceValue.matches("[A-Za-z0-9._-]{1,64}")) {
            throw Wire.invalid();
        }
        audience = audienceValue;
        clock = unixSeconds;
    }

    public synchronized Status request()
            throws IOException, GeneralSecurityException {
        byte[] identity = keys.identityPublicSpki();
        // The result is discarded; this only makes a malformed identity key throw before anything
        // is sent.
        Wire.p256(identity);
        byte[] localAwg = keys.awgPublicKey();
        if (localAwg.length != 32) throw Wire.invalid();

        Map<String, String> challengeBody = new LinkedHashMap<>();
        challengeBody.put("action", "quota");
        challengeBody.put("identity", Wire.b64(identity));
        challengeBody.put("awg", Wire.b64(localAwg));
        byte[] challengeWire = transport.post("/v1/challenge",
            Wire.encode(new String[] {"action", "identity", "awg"},
                challengeBody));
        Map<String, String> challenge = Wire.decode(challengeWire,
            new String[] {"nonce", "expires"}, 256);
        long expires = Wire.positive(challenge.get("expires"));
        long now = clock.getAsLong();
        // Accepts a challenge that expires 1 to 150 seconds after now: with now = 1,000, expires
        // values from 1,001 to 1,150 pass. The nonce must decode to exactly 32 bytes.
        if (expires <= now || expires > now + 150L
                || Wire.unb64(challenge.get("nonce"), 32).length != 32) {
            throw Wire.invalid();
        }
        // Merging the nonce and expiry binds the signed request to this challenge. The signature
        // covers Wire.PROOF_DOMAIN followed by the encoded request.
        challengeBody.putAll(challenge);
        byte[] request = Wire.encode(Wire.PROOF, challengeBody);
        byte[] message = new byte[Wire.PROOF_DOMAIN.length + request.length];
        System.arraycopy(Wire.PROOF_DOMAIN, 0, message, 0,
            Wire.PROOF_DOMAIN.length);
        System.arraycopy(request, 0, message, Wire.PROOF_DOMAIN.length,
            request.length);
        byte[] responseWire = transport.post("/v1/quota",
            Wire.envelope(request, keys.sign(message)));
        // The expected device field is the lowercase hex SHA-256 of the identity SPKI, 64
        // characters long, written as two digits per byte so leading zeros are kept.
        StringBuilder deviceHex = new StringBuilder();
        byte[] deviceHash = MessageDigest.getInstance("SHA-256")
            .digest(identity);
        for (byte value : deviceHash) {
            deviceHex.append(Character.forDigit((value & 255) >>> 4, 16))
                     .append(Character.forDigit(value & 15, 16));
        }
        return verify(responseWire, deviceHex.toString(), Wire.b64(localAwg),
            clock.getAsLong());
    }

    /**
     * Any failed check throws. Fields are decoded only after the signature over DOMAIN and the
     * payload verifies.
     */
    Status verify(byte[] wire, String device, String awgB64,
                  long now) throws GeneralSecurityException {
        Map<String, String> outer = Wire.decode(wire, Wire.ENVELOPE, 4096);
        byte[] payload = Wire.unb64(outer.get("payload"), 2048);
        Wire.verify(serverKey, DOMAIN, payload,
            Wire.unb64(outer.get("signature"), 80));
        Map<String, String> status = Wire.decode(payload, FIELDS, 2048);
        long issued = Wire.positive(status.get("issued"));
        long expires = Wire.positive(status.get("expires"));
        long bucket = Wire.positive(status.get("day"));
        long reset = Wire.positive(status.get("reset"));
        long limit = Wire.positive(status.get("limit"));
        String usedText = status.get("used");
        // At most 12 digits with no leading zero, so parseLong cannot overflow.
        if (!usedText.matches("0|[1-9][0-9]{0,11}")) throw Wire.invalid();
        long used = Long.parseLong(usedText);
        String state = status.get("state");
        // The day bucket is (t + 10,800) / 86,400. With now = issued = 100,000, bucket = 1 and
        // reset must be 2 × 86,400 − 10,800 = 162,000. Issued may lead now by up to 30 seconds.
        // The status may live at most 120 seconds and must not outlast reset. A non-entitled state
        // must read exhausted exactly when used equals the limit, and active otherwise.
        if (!"1".equals(status.get("schema"))
                || !audience.equals(status.get("audience"))
                || !device.equals(status.get("device"))
                || !device.matches("[a-f0-9]{64}")
                || !awgB64.equals(status.get("awg"))
                || Wire.unb64(awgB64, 32).length != 32
                || !status.get("peer").matches("[a-f0-9]{32}")
                || now < 0 || issued > now + 30
                || expires <= now || expires <= issued
                || expires - issued > 120
                || bucket != (now + 10_800L) / 86_400L
                || bucket != (issued + 10_800L) / 86_400L
                || reset != (bucket + 1L) * 86_400L - 10_800L
                || reset <= now || expires > reset
                || limit != 300_000_000L
                || used > limit
                || (!"entitled".equals(state)
                    && !((used == limit ? "exhausted" : "active").equals(state)))) {
            throw Wire.invalid();
        }
        return new Status(issued, expires, bucket, reset, limit, used,
            "entitled".equals(state));
    }

    public static final class Status {
        public final long issuedAt;
        public final long expiresAt;
        public final long day;
        public final long resetAt;
        public final long limitBytes;
        public final long usedBytes;
        private final boolean entitled;

        private Status(long issuedAt, long expiresAt, long day, long resetAt,
                       long limitBytes, long usedBytes, boolean entitled) {
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.day = day;
            this.resetAt = resetAt;
            this.limitBytes = limitBytes;
            this.usedBytes = usedBytes;
            this.entitled = entitled;
        }

        public long remainingBytes() { return limitBytes - usedBytes; }

        /**
         * Allows 30 seconds of clock skew before issuedAt. The status lapses at expiresAt, at
         * resetAt, or when the day bucket changes.
         */
        public boolean isFresh(long now) {
            return now >= issuedAt - 30 && now < expiresAt
                && now < resetAt && (now + 10_800L) / 86_400L == day;
        }

        public boolean isEntitled() { return entitled; }

        /**
         * An entitled status never counts as exhausted.
         */
        public boolean isExhausted() {
            return !entitled && usedBytes == limitBytes;
        }
    }
}
