package com.torsanex.app.enrollment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Fetches a Naive lease: a challenge, then a proof signed by the identity key. */
public final class NaiveProfileClient {
    private final EnrollmentClient.DeviceKeys keys;
    private final EnrollmentClient.Transport transport;
    private final NaiveProfileVerifier verifier;
    private final LongSupplier clock;

    public NaiveProfileClient(EnrollmentClient.DeviceKeys keys, EnrollmentClient.Transport transport,
            NaiveProfileVerifier verifier, LongSupplier epochSeconds) {
        this.keys = keys;
        this.transport = transport;
        this.verifier = verifier;
        clock = epochSeconds;
    }

    /** Returns the signed envelope only after it verified at arrival time. */
    public synchronized byte[] request(long minimumVersion)
            throws IOException, GeneralSecurityException {
        byte[] identity = keys.identityPublicSpki();
        Wire.p256(identity);
        byte[] awg = keys.awgPublicKey();
        if (awg.length != 32) throw Wire.invalid();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("action", "naive");
        values.put("identity", Wire.b64(identity));
        values.put("awg", Wire.b64(awg));
        Map<String, String> challenge = Wire.decode(transport.post("/v1/challenge",
                Wire.encode(new String[] {"action", "identity", "awg"}, values)),
                new String[] {"nonce", "expires"}, 256);
        long expires = Wire.positive(challenge.get("expires")), now = clock.getAsLong();
        if (expires <= now || expires > now + 150
                || Wire.unb64(challenge.get("nonce"), 32).length != 32) throw Wire.invalid();
        values.putAll(challenge);
        byte[] payload = Wire.encode(Wire.PROOF, values);
        byte[] signed = new byte[Wire.PROOF_DOMAIN.length + payload.length];
        System.arraycopy(Wire.PROOF_DOMAIN, 0, signed, 0, Wire.PROOF_DOMAIN.length);
        System.arraycopy(payload, 0, signed, Wire.PROOF_DOMAIN.length, payload.length);
        byte[] response = transport.post("/v1/naive", Wire.envelope(payload, keys.sign(signed)));
        verifier.verify(response, clock.getAsLong(), minimumVersion).close();
        return response;
    }
}
