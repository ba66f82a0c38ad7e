package com.torsanex.app.enrollment;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Map;

/** Verifies the signed enrollment manifest issued for this device. */
public final class ManifestVerifier {
    private final PublicKey key;
    private final String audience;

    public ManifestVerifier(byte[] serverSpki, String audience) throws GeneralSecurityException {
        key = Wire.p256(serverSpki);
        if (audience == null || !audience.matches("[A-Za-z0-9._-]{1,64}")) throw rejected();
        this.audience = audience;
    }

    /**
     * Issued may lead the clock by at most 30 s; expiry is exclusive. The version must reach
     * minimumVersion, so a manifest older than the stored one is refused.
     */
    public VerifiedManifest verify(byte[] envelope, String device, String awgB64,
            long nowSeconds, long minimumVersion) throws GeneralSecurityException {
        VerifiedManifest manifest = authenticate(envelope, device, awgB64, nowSeconds);
        if (manifest.expiresAt <= nowSeconds || manifest.version < minimumVersion) throw rejected();
        return manifest;
    }

    /** Checks a cached envelope without its expiry and returns the peer it binds. */
    public String verifiedCachedPeer(byte[] envelope, String device, String awgB64,
            long nowSeconds) throws GeneralSecurityException {
        return authenticate(envelope, device, awgB64, nowSeconds).peer;
    }

    private VerifiedManifest authenticate(byte[] envelope, String device, String awgB64,
            long now) throws GeneralSecurityException {
        try {
            if (envelope == null || device == null || awgB64 == null) throw rejected();
            Map<String, String> signed = Wire.decode(envelope, Wire.ENVELOPE, Wire.MAX_RESPONSE);
            // 12,288 payload bytes take 16,384 base64 characters, the whole response bound.
            byte[] payload = Wire.unb64(signed.get("payload"), 12288);
            // Fields are read only after the signature over the raw payload has passed.
            Wire.verify(key, Wire.MANIFEST_DOMAIN, payload, Wire.unb64(signed.get("signature"), 80));
            Map<String, String> fields = Wire.decode(payload, Wire.MANIFEST, 12288);
            long version = Wire.positive(fields.get("version"));
            long issued = Wire.positive(fields.get("issued"));
            long expires = Wire.positive(fields.get("expires"));
            String state = fields.get("state");
            byte[] profile = Wire.unb64(fields.get("profile"), 8192);
            // Only a ready manifest carries a profile template.
            if (!"1".equals(fields.get("schema"))
                    || !audience.equals(fields.get("audience"))
                    || !device.matches("[a-f0-9]{64}") || !device.equals(fields.get("device"))
                    || Wire.unb64(awgB64, 32).length != 32 || !awgB64.equals(fields.get("awg"))
                    || !fields.get("peer").matches("[a-f0-9]{32}")
                    || !state.matches("[a-z_]{1,32}")
                    || "ready".equals(state) == (profile.length == 0)
                    || now < 0 || issued > now + 30 || expires <= issued) throw rejected();
            return new VerifiedManifest(state, version, expires, fields.get("peer"), profile,
                    envelope);
        } catch (IllegalArgumentException error) {
            throw rejected();
        }
    }

    private static GeneralSecurityException rejected() {
        return new GeneralSecurityException("enrollment manifest rejected");
    }

    public static final class VerifiedManifest {
        public final String state;
        public final long version;
        private final long expiresAt;
        private final String peer;
        private final byte[] profile;
        private final byte[] envelope;

        private VerifiedManifest(String state, long version, long expiresAt, String peer,
                byte[] profile, byte[] envelope) {
            this.state = state;
            this.version = version;
            this.expiresAt = expiresAt;
            this.peer = peer;
            this.profile = profile;
            this.envelope = envelope.clone();
        }

        /** The tunnel template without any private key. */
        public byte[] publicProfile() { return profile.clone(); }

        public byte[] signedEnvelope() { return envelope.clone(); }
    }
}
