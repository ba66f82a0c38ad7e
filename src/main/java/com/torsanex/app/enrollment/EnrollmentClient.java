/*
 * Runs a challenge-response exchange with the server for the enroll, status and manifest actions.
 * It posts the identity and awg public keys to /v1/challenge and checks the returned nonce and
 * expiry. It then signs a proof built from those values plus the challenge and posts the signed
 * envelope to the action's endpoint. The reply goes to ManifestVerifier together with the hex
 * SHA-256 of the identity key. request is synchronized, so each client runs one exchange at a
 * time.
 */
package com.torsanex.app.enrollment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

public final class EnrollmentClient {
    public interface Transport { byte[] post(String endpoint, byte[] body) throws IOException; }
    public interface DeviceKeys {
        byte[] identityPublicSpki() throws GeneralSecurityException, IOException;
        byte[] awgPublicKey() throws GeneralSecurityException, IOException;
        byte[] sign(byte[] data) throws GeneralSecurityException, IOException;
    }
    public interface LastKnownGoodStore { void commit(ManifestVerifier.VerifiedManifest manifest) throws IOException; long minimumVersion() throws IOException; }
    private final DeviceKeys keys; private final Transport transport;
    private final ManifestVerifier verifier; private final LongSupplier clock;

    public EnrollmentClient(DeviceKeys keys, Transport transport, ManifestVerifier verifier, LongSupplier epochSeconds) {
        this.keys = keys; this.transport = transport; this.verifier = verifier; this.clock = epochSeconds;
    }

    public synchronized ManifestVerifier.VerifiedManifest request(String action, long minimumVersion)
            throws IOException, GeneralSecurityException {
        if (!"enroll".equals(action) && !"status".equals(action) && !"manifest".equals(action)) throw Wire.invalid();
        // Wire.p256 is called here to reject identity bytes it cannot parse as a P-256 key.
        byte[] identity = keys.identityPublicSpki(); Wire.p256(identity);
        byte[] awg = keys.awgPublicKey(); if (awg.length != 32) throw Wire.invalid();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("action", action); values.put("identity", Wire.b64(identity)); values.put("awg", Wire.b64(awg));
        byte[] challenge = transport.post("/v1/challenge", Wire.encode(new String[] {"action", "identity", "awg"}, values));
        Map<String, String> challengeFields = Wire.decode(challenge, new String[] {"nonce", "expires"}, 256);
        long expires = Wire.positive(challengeFields.get("expires")), now = clock.getAsLong();
        // The challenge must expire after now and at most 150 seconds ahead, and the nonce must
        // decode to exactly 32 bytes; for example, with now at 1000, expires may be 1001 to 1150.
        if (expires <= now || expires > now + 150 || Wire.unb64(challengeFields.get("nonce"), 32).length != 32) throw Wire.invalid();
        // Adds nonce and expires to action, identity and awg, so the proof covers both the request
        // and the server's challenge.
        values.putAll(challengeFields);
        byte[] payload = Wire.encode(Wire.PROOF, values);
        // The signature covers the proof domain prefix followed by the payload, while the envelope
        // carries only the payload.
        byte[] signed = new byte[Wire.PROOF_DOMAIN.length + payload.length];
        System.arraycopy(Wire.PROOF_DOMAIN, 0, signed, 0, Wire.PROOF_DOMAIN.length);
        System.arraycopy(payload, 0, signed, Wire.PROOF_DOMAIN.length, payload.length);
        byte[] response = transport.post("/v1/" + action, Wire.envelope(payload, keys.sign(signed)));
        StringBuilder expected = new StringBuilder();
        // Writes each byte as two lowercase hex digits; & 255 first maps the signed byte to
        // 0..255.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(identity)) expected.append(String.format(Locale.ROOT, "%02x", value & 255));
        return verifier.verify(response, expected.toString(), Wire.b64(awg), clock.getAsLong(), minimumVersion);
    }
}
