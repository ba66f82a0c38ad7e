/*
 * Checks a signed routing envelope end to end and yields a Verified snapshot. authenticate decodes
 * the two-line envelope, verifies the ECDSA signature over DOMAIN plus payload, then checks the
 * manifest and hashes its rules against rules_sha256 before RouteCatalog parses them. verify adds
 * freshness checks against a caller clock, while restore skips them. Failures inside authenticate,
 * including IllegalArgumentException from the parsing helpers, leave as the same
 * GeneralSecurityException.
 */
package com.torsanex.app.enrollment;

import com.torsanex.core.routing.RouteCatalog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Map;

/** Verifies the signed, bounded routing catalog. */
public final class RoutingCatalogVerifier {
    /**
     * 512 KiB envelope cap, also used by the transport while downloading.
     */
    public static final int MAX_ENVELOPE = 512 * 1024;
    public static final int MAX_RULES = 256 * 1024;
    /**
     * 30 days in seconds (2592000), the longest allowed gap from issued to expires.
     */
    public static final long MAX_LIFETIME = 30L * 24 * 60 * 60;
    public static final long MAX_STALE = 7L * 24 * 60 * 60;

    static final String[] FIELDS = {"schema", "audience", "version", "issued",
            "expires", "rules_sha256", "rules"};
    /**
     * Fed to the signature check ahead of the payload, so a signature made over a different
     * prefix, such as the domain constants in Wire, does not verify here.
     */
    static final byte[] DOMAIN = "nordval.routing.v1\n"
            .getBytes(StandardCharsets.US_ASCII);

    private final PublicKey key;
    private final String audience;

    public RoutingCatalogVerifier(byte[] spki, String audience)
            throws GeneralSecurityException {
        key = Wire.p256(spki);
        // Wire.p256 runs first, so a bad key fails before the audience is checked; the audience
        // must be 1 to 64 letters, digits, dots, underscores or hyphens.
        if (audience == null || !audience.matches("[A-Za-z0-9._-]{1,64}"))
            throw rejected();
        this.audience = audience;
    }

    public Verified verify(byte[] envelope, long nowEpochSeconds)
            throws GeneralSecurityException {
        Verified verified = authenticate(envelope);
        // Allows issued up to 30 s ahead of now for clock skew; e.g. now 1000 passes issued 1030
        // but not 1031, and expires must be strictly after now.
        if (nowEpochSeconds < 0 || nowEpochSeconds > 999_999_999_999L
                || verified.issuedAt > nowEpochSeconds + 30
                || verified.expiresAt <= nowEpochSeconds)
            throw rejected();
        return verified;
    }

    /** Verifies without freshness checks. */
    public Verified restore(byte[] envelope) throws GeneralSecurityException {
        return authenticate(envelope);
    }

    private Verified authenticate(byte[] envelope) throws GeneralSecurityException {
        try {
            if (envelope == null) throw rejected();
            Map<String, String> signed = Wire.decode(
                    envelope, Wire.ENVELOPE, MAX_ENVELOPE);
            // 360000 payload bytes are at most 480000 base64 characters, which fits inside
            // MAX_ENVELOPE.
            byte[] payload = Wire.unb64(signed.get("payload"), 360000);
            // The signature is checked before the manifest inside the payload is parsed.
            Wire.verify(key, DOMAIN, payload,
                    Wire.unb64(signed.get("signature"), 80));
            Map<String, String> manifest = Wire.decode(payload, FIELDS, 360000);
            long version = decimal(manifest.get("version"));
            long issuedAt = decimal(manifest.get("issued"));
            long expiresAt = decimal(manifest.get("expires"));
            // decimal already rejects zero and leading zeros; e.g. issued 1000 allows expires up
            // to 2593000.
            if (!"1".equals(manifest.get("schema"))
                    || !audience.equals(manifest.get("audience"))
                    || expiresAt <= issuedAt
                    || expiresAt - issuedAt > MAX_LIFETIME
                    || !manifest.get("rules_sha256").matches("[a-f0-9]{64}")) throw rejected();
            byte[] rules = Wire.unb64(manifest.get("rules"), MAX_RULES);
            String rulesDigest = hex(MessageDigest.getInstance("SHA-256").digest(rules));
            if (!rulesDigest.equals(manifest.get("rules_sha256"))) throw rejected();
            // Rules are parsed only after their hash matches the signed digest.
            RouteCatalog catalog = RouteCatalog.parse(rules);
            return new Verified(version, issuedAt, expiresAt, rulesDigest, catalog,
                    envelope, MessageDigest.getInstance("SHA-256").digest(payload));
        } catch (IllegalArgumentException error) {
            throw rejected();
        }
    }

    private static long decimal(String value) throws GeneralSecurityException {
        // At most 12 digits, so parseLong cannot overflow.
        if (value == null || !value.matches("[1-9][0-9]{0,11}")) throw rejected();
        return Long.parseLong(value);
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Character.forDigit yields lowercase, matching the rules_sha256 pattern; e.g. byte
            // 0xAB gives "ab".
            builder.append(Character.forDigit((item & 0xff) >>> 4, 16));
            builder.append(Character.forDigit(item & 0x0f, 16));
        }
        return builder.toString();
    }

    private static GeneralSecurityException rejected() {
        return new GeneralSecurityException("routing catalog rejected");
    }

    public static final class Verified {
        public final long version;
        public final long issuedAt;
        public final long expiresAt;
        public final String rulesSha256;
        public final RouteCatalog catalog;
        private final byte[] envelope;
        private final byte[] payloadHash;

        private Verified(long version, long issuedAt, long expiresAt, String rulesSha256,
                RouteCatalog catalog, byte[] envelope, byte[] payloadHash) {
            this.version = version;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.rulesSha256 = rulesSha256;
            this.catalog = catalog;
            // Both arrays are cloned on the way in and signedEnvelope clones on the way out, so
            // callers cannot change the stored bytes.
            this.envelope = envelope.clone();
            this.payloadHash = payloadHash.clone();
        }

        public byte[] signedEnvelope() { return envelope.clone(); }

        /** Compares trusted fields via their authenticated canonical payload. */
        public boolean samePayload(Verified other) {
            // Equal payload hashes mean every signed field matched, since decode allows only one
            // encoding of a payload; the comparison is MessageDigest.isEqual, and null gives
            // false.
            return other != null && MessageDigest.isEqual(payloadHash, other.payloadHash);
        }

        /** Allows small clock skew before issue and a grace period after expiry. */
        public boolean usableAt(long nowEpochSeconds) {
            // The grace period is 604800 s, the same as MAX_STALE; e.g. expires 2000 stays usable
            // through 606799.
            return nowEpochSeconds >= issuedAt - 30
                    && nowEpochSeconds < expiresAt + 7L * 24 * 60 * 60;
        }
    }
}
