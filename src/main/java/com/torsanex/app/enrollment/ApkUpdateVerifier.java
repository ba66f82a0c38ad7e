/*
 * Checks a signed update description for an APK before it is installed. The envelope is split into
 * a payload and a signature, and the signature is verified with the constructor's server key and
 * DOMAIN. Only after that are the payload fields parsed and compared with the verifier's audience,
 * channel and package, the caller's clock and the installed signer digest. verify adds the rule
 * that the offered version code must exceed the installed one, which verifyPublished does not
 * check. Every rejection raises the same IllegalArgumentException, so callers cannot tell which
 * check failed.
 */
package com.torsanex.app.enrollment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Map;

public final class ApkUpdateVerifier {
    public static final int MAX_ENVELOPE_BYTES = 8 * 1024;
    public static final long MAX_APK_BYTES = 128L * 1024 * 1024;
    /**
     * Thirty days in seconds: 30 × 24 × 60 × 60 = 2,592,000.
     */
    private static final long MAX_LIFETIME_SECONDS = 30L * 24L * 60L * 60L;
    /**
     * The payload keys handed to Wire.decode, which reads the payload against this list.
     */
    private static final String[] FIELDS = {
            "schema", "audience", "channel", "package", "version_code", "version_name", "issued",
            "expires", "apk_size", "apk_sha256", "signer_sha256", "apk_path",
    };
    private static final byte[] DOMAIN = "nordval.apk.v1\n".getBytes(StandardCharsets.US_ASCII);
    private final PublicKey serverKey;
    private final String audience;
    private final String channel;
    private final String packageName;

    public ApkUpdateVerifier(
            byte[] serverSpki, String audience, String channel, String packageName)
            throws GeneralSecurityException {
        this.serverKey = Wire.p256(serverSpki);
        // Channel and package must pair up: debug goes only with the .debug package name and
        // release only with the other one. The last comparison enforces this by requiring both
        // sides to be true or both to be false.
        if (audience == null || !audience.matches("[A-Za-z0-9._-]{1,64}")
                || (!"debug".equals(channel) && !"release".equals(channel))
                || (!"com.torsanex.app.debug".equals(packageName)
                        && !"com.torsanex.app".equals(packageName))
                || "debug".equals(channel) != "com.torsanex.app.debug".equals(packageName)) {
            throw invalid();
        }
        this.audience = audience;
        this.channel = channel;
        this.packageName = packageName;
    }

    public VerifiedRelease verify(
            byte[] envelope, long nowEpochSeconds, long installedVersionCode,
            String installedSignerSha256) throws GeneralSecurityException {
        // An installed version below 1 is rejected outright, and the release must then be strictly
        // newer, so an equal version code fails as well.
        if (installedVersionCode < 1) throw invalid();
        VerifiedRelease release = verifyPublished(envelope, nowEpochSeconds, installedSignerSha256);
        if (release.versionCode <= installedVersionCode) throw invalid();
        return release;
    }

    public VerifiedRelease verifyPublished(
            byte[] envelope, long nowEpochSeconds, String installedSignerSha256)
            throws GeneralSecurityException {
        // The 999,999,999,999 cap equals the 12-digit limit in positive(), so the later
        // nowEpochSeconds + 30 cannot overflow; the signer digest must be 64 lowercase hex
        // characters.
        if (nowEpochSeconds < 0 || nowEpochSeconds > 999_999_999_999L || envelope == null
                || envelope.length > MAX_ENVELOPE_BYTES || installedSignerSha256 == null
                || !installedSignerSha256.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        Map<String, String> outer = Wire.decode(envelope, Wire.ENVELOPE, MAX_ENVELOPE_BYTES);
        byte[] payload = Wire.unb64(outer.get("payload"), 6144);
        byte[] signature = Wire.unb64(outer.get("signature"), 80);
        // The signature is checked before any payload field is parsed, so unsigned bytes never
        // reach the field checks.
        Wire.verify(serverKey, DOMAIN, payload, signature);

        Map<String, String> fields = Wire.decode(payload, FIELDS, 6144);
        // positive both parses and caps each value: version codes at Integer.MAX_VALUE and the APK
        // size at 128 MiB.
        long versionCode = positive(fields.get("version_code"), Integer.MAX_VALUE);
        long issued = positive(fields.get("issued"), 999_999_999_999L);
        long expires = positive(fields.get("expires"), 999_999_999_999L);
        long apkSize = positive(fields.get("apk_size"), MAX_APK_BYTES);
        String apkSha256 = fields.get("apk_sha256");
        String signerSha256 = fields.get("signer_sha256");
        // The artifact path is derived from the hash rather than taken freely; for example, hash
        // abc… must come with /v1/releases/artifacts/abc….apk.
        String expectedPath = "/v1/releases/artifacts/" + apkSha256 + ".apk";
        // The time window lets issued run up to 30 seconds past now, requires expiry strictly in
        // the future and after issue, and caps the lifetime; for example, issued 1000 with expires
        // 2,593,000 passes, and one second more fails. The signer digest must equal the one the
        // caller passed in.
        if (!"1".equals(fields.get("schema")) || !audience.equals(fields.get("audience"))
                || !channel.equals(fields.get("channel")) || !packageName.equals(fields.get("package"))
                || !fields.get("version_name").matches("[A-Za-z0-9._-]{1,64}")
                || issued > nowEpochSeconds + 30 || expires <= nowEpochSeconds
                || expires <= issued || expires - issued > MAX_LIFETIME_SECONDS
                || !apkSha256.matches("[a-f0-9]{64}") || !signerSha256.matches("[a-f0-9]{64}")
                || !signerSha256.equals(installedSignerSha256)
                || !expectedPath.equals(fields.get("apk_path"))) {
            throw invalid();
        }
        return new VerifiedRelease(channel, packageName, versionCode, fields.get("version_name"),
                issued, expires, apkSize, apkSha256, signerSha256, expectedPath, envelope);
    }

    private static long positive(String value, long maximum) {
        // Accepts 1 to 12 decimal digits with no leading zero, sign or space, so zero and negative
        // values fail; for example, "42" passes while "042" and "0" fail. Twelve digits always fit
        // in a long, so the catch is only a guard.
        if (value == null || !value.matches("[1-9][0-9]{0,11}")) throw invalid();
        try {
            long parsed = Long.parseLong(value);
            if (parsed > maximum) throw invalid();
            return parsed;
        } catch (NumberFormatException failure) { throw invalid(); }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("APK update metadata rejected");
    }

    public static final class VerifiedRelease {
        public final String channel;
        public final String packageName;
        public final long versionCode;
        public final String versionName;
        public final long issuedAt;
        public final long expiresAt;
        public final long apkSize;
        public final String apkSha256;
        public final String signerSha256;
        public final String apkPath;
        /**
         * Private and cloned on the way in and on the way out, so holders cannot change the
         * retained bytes after verification.
         */
        private final byte[] signedEnvelope;

        private VerifiedRelease(
                String channel, String packageName, long versionCode, String versionName,
                long issuedAt, long expiresAt, long apkSize, String apkSha256,
                String signerSha256, String apkPath, byte[] signedEnvelope) {
            this.channel = channel;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
            this.apkSize = apkSize;
            this.apkSha256 = apkSha256;
            this.signerSha256 = signerSha256;
            this.apkPath = apkPath;
            this.signedEnvelope = signedEnvelope.clone();
        }

        public byte[] signedEnvelope() { return signedEnvelope.clone(); }
    }
}
