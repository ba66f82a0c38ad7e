/*
 * Runs account operations as signed round trips: each call fetches a short-lived nonce from the
 * challenge endpoint, signs a proof binding the device identity key, the 32-byte awg key, that
 * nonce and the SHA-256 of the encoded request, then posts everything to the account endpoint. A
 * reply is accepted only if the server key's ECDSA signature over a domain-prefixed payload
 * verifies and the payload echoes the audience, device hash, awg key, nonce and operation inside a
 * tight time window. Only then is its result decoded into Status, Referral, Link or Pending
 * snapshots, each of which range-checks its own fields. Trial claims and link starts run the
 * optional preparation hook first, and enroll and retry once on a 404 not_enrolled failure.
 */
package com.torsanex.app.account;

import com.torsanex.app.enrollment.EnrollmentClient;
import com.torsanex.app.enrollment.Wire;
import com.torsanex.app.ui.SharingLinks;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Client for signed Telegram-link and paid-access snapshots. */
public final class AccountClient {
    /**
     * Key order of the inner request; call seeds every key with an empty value, so each request
     * carries all seven and an operation's args overwrite only the ones it uses.
     */
    static final String[] REQUEST = {"operation", "link", "code", "telegram", "promo", "idempotency", "sku"};
    /**
     * Key order of the signed proof, assembled from the challenge request, the challenge reply and
     * the request hash.
     */
    static final String[] PROOF = {"action", "identity", "awg", "nonce", "expires", "request_sha256"};
    static final String[] OUTER = {"payload", "signature", "request"};
    static final String[] RESPONSE = {"schema", "audience", "device", "awg", "nonce", "issued", "expires", "operation", "result"};
    static final String[] STATUS = {"telegram", "tier", "entitlement_until", "enforcement", "daily_limit",
            "bonus_days", "price_minor", "currency", "period_days", "payments_enabled"};
    static final String[] LINK = {"link", "telegram_url", "link_expires", "bonus_days"};
    static final String[] REFERRAL = {"referral_url", "reward_days", "awarded"};
    static final String[] POLL = {"link", "link_state", "telegram", "link_expires"};
    /**
     * Prefixed to the proof payload before device signing, while RESPONSE_DOMAIN is fed to the
     * verifier before the reply payload, keeping request and response signatures apart.
     */
    static final byte[] DOMAIN = "nordval.account.request.v1\n".getBytes(StandardCharsets.US_ASCII);
    static final byte[] RESPONSE_DOMAIN = "nordval.account.response.v1\n".getBytes(StandardCharsets.US_ASCII);

    private final EnrollmentClient.DeviceKeys keys;
    private final EnrollmentClient.Transport transport;
    /**
     * P-256 key parsed from signingSpki; every reply must verify against it.
     */
    private final PublicKey serverKey;
    private final String audience;
    /**
     * Read in the same units as the server's issued, expires and link_expires fields.
     */
    private final LongSupplier clock;
    /**
     * May be null, in which case no operation initializes, enrolls or retries.
     */
    private final StartPreparation preparation;

    public AccountClient(EnrollmentClient.DeviceKeys keys, EnrollmentClient.Transport transport,
                         byte[] signingSpki, String audience, LongSupplier clock) throws GeneralSecurityException {
        this(keys, transport, signingSpki, audience, clock, null);
    }

    public AccountClient(EnrollmentClient.DeviceKeys keys, EnrollmentClient.Transport transport,
                         byte[] signingSpki, String audience, LongSupplier clock,
                         StartPreparation preparation) throws GeneralSecurityException {
        // The audience must be 1 to 64 letters, digits, dots, underscores or hyphens, and each
        // reply must echo it exactly; p256 then rejects a signing key that is not an exact P-256
        // SubjectPublicKeyInfo.
        if (keys == null || transport == null || clock == null || audience == null
                || !audience.matches("[A-Za-z0-9._-]{1,64}")) throw invalid();
        this.keys = keys;
        this.transport = transport;
        serverKey = p256(signingSpki);
        this.audience = audience;
        this.clock = clock;
        this.preparation = preparation;
    }

    public Status status() throws IOException, GeneralSecurityException {
        return statusFrom(call("status", Collections.<String, String>emptyMap(), STATUS));
    }

    /** Claims the device trial; enrolls and retries once when the server reports the device as not enrolled. */
    public synchronized Status claimDeviceTrial(String campaign) throws IOException, GeneralSecurityException {
        // The campaign must be exactly 32 lowercase hex characters and travels in the request's
        // promo slot.
        if (campaign == null || !campaign.matches("[a-f0-9]{32}")) throw invalid();
        if (preparation != null) preparation.initialize();
        try {
            return statusFrom(call("device_trial", Collections.singletonMap("promo", campaign), STATUS));
        } catch (AccountHttpsTransport.Failure e) {
            // Only a 404 whose code is not_enrolled triggers enrollment; every other failure
            // propagates, and the retry sits outside the try, so a second failure propagates too.
            if (preparation == null || e.status != 404 || !"not_enrolled".equals(e.code)) throw e;
            preparation.enroll();
            return statusFrom(call("device_trial", Collections.singletonMap("promo", campaign), STATUS));
        }
    }

    public Referral referralLink() throws IOException, GeneralSecurityException {
        return new Referral(call("referral_link", Collections.<String, String>emptyMap(), REFERRAL).fields);
    }

    /** Starts the account-linking flow. */
    public synchronized Link startLink() throws IOException, GeneralSecurityException {
        return startLink("link_start");
    }

    /** Starts the automatic account-linking flow. */
    public synchronized Link startAutomaticLink() throws IOException, GeneralSecurityException {
        return startLink("link_start_auto");
    }

    /**
     * Shared by both link-start operations, with the same retry rule as claimDeviceTrial; the Link
     * is range-checked against the clock read after the reply arrives.
     */
    private Link startLink(String operation) throws IOException, GeneralSecurityException {
        if (preparation != null) preparation.initialize();
        try {
            return new Link(call(operation, Collections.<String, String>emptyMap(), LINK).fields, clock.getAsLong());
        } catch (AccountHttpsTransport.Failure e) {
            if (preparation == null || e.status != 404 || !"not_enrolled".equals(e.code)) throw e;
            preparation.enroll();
            return new Link(call(operation, Collections.<String, String>emptyMap(), LINK).fields, clock.getAsLong());
        }
    }

    public Pending poll(String link) throws IOException, GeneralSecurityException {
        checkLink(link);
        // Pending rejects a reply whose link id differs from the one polled.
        return new Pending(call("link_poll", Collections.singletonMap("link", link), POLL).fields, link);
    }

    public Pending cancel(String link) throws IOException, GeneralSecurityException {
        checkLink(link);
        return new Pending(call("link_cancel", Collections.singletonMap("link", link), POLL).fields,
                link);
    }

    public Status confirm(String link, long telegram, String code) throws IOException, GeneralSecurityException {
        checkLink(link);
        // The Telegram id must lie in 1 to 2^52 - 1, the same cap of 4503599627370495 applied when
        // ids are read back, and the code must be exactly eight digits.
        if (telegram < 1 || telegram >= 1L << 52 || code == null || !code.matches("[0-9]{8}")) throw invalid();
        Map<String, String> args = new LinkedHashMap<String, String>();
        args.put("link", link);
        args.put("telegram", Long.toString(telegram));
        args.put("code", code);
        return statusFrom(call("link_confirm", args, STATUS));
    }

    public Status redeem(String promo) throws IOException, GeneralSecurityException {
        // Promo codes are 8 to 48 uppercase letters, digits, underscores or hyphens, sharing the
        // promo slot with trial campaigns.
        if (promo == null || !promo.matches("[A-Z0-9_-]{8,48}")) throw invalid();
        return statusFrom(call("redeem", Collections.singletonMap("promo", promo), STATUS));
    }

    /**
     * Uses the signed reply's expires as the snapshot's freshness deadline.
     */
    private Status statusFrom(VerifiedReply reply) {
        return new Status(reply.fields, clock.getAsLong(), reply.expires);
    }

    /**
     * Synchronized so the challenge fetch, signing and reply check of one call never interleave
     * with another on the same instance.
     */
    private synchronized VerifiedReply call(String operation, Map<String, String> args, String[] fields)
            throws IOException, GeneralSecurityException {
        Map<String, String> request = new LinkedHashMap<String, String>();
        for (String field : REQUEST) request.put(field, "");
        request.put("operation", operation);
        request.putAll(args);
        byte[] raw = Wire.encode(REQUEST, request);
        byte[] device = keys.identityPublicSpki(), awg = keys.awgPublicKey();
        // Called only to validate the device identity; a non-P-256 or non-canonical SPKI aborts
        // before anything is sent.
        p256(device);
        if (awg.length != 32) throw invalid();

        Map<String, String> challengeRequest = new LinkedHashMap<String, String>();
        challengeRequest.put("action", "account");
        challengeRequest.put("identity", Wire.b64(device));
        challengeRequest.put("awg", Wire.b64(awg));
        Map<String, String> challenge = Wire.decode(transport.post("/v1/challenge",
                Wire.encode(new String[] {"action", "identity", "awg"}, challengeRequest)),
                new String[] {"nonce", "expires"}, 256);
        // The challenge expiry must fall in (now, now + 150]; with now = 1000, values 1001 to 1150
        // pass, and the nonce must decode to exactly 32 bytes.
        long expires = number(challenge.get("expires"), 1, 999_999_999_999L), now = clock.getAsLong();
        if (expires <= now || expires > now + 150 || Wire.unb64(challenge.get("nonce"), 32).length != 32) {
            throw invalid();
        }

        // The proof carries action, identity and awg from the challenge request, nonce and expires
        // from the challenge, and the hex SHA-256 of the raw request, so the signature covers the
        // exact bytes sent in the request field.
        Map<String, String> proof = new LinkedHashMap<String, String>(challengeRequest);
        proof.putAll(challenge);
        proof.put("request_sha256", sha256(raw));
        byte[] payload = Wire.encode(PROOF, proof);
        // Builds DOMAIN followed by payload: copyOf allocates the full length with the prefix in
        // place, then arraycopy fills the tail.
        byte[] message = Arrays.copyOf(DOMAIN, DOMAIN.length + payload.length);
        System.arraycopy(payload, 0, message, DOMAIN.length, payload.length);
        Map<String, String> outer = new LinkedHashMap<String, String>();
        outer.put("payload", Wire.b64(payload));
        outer.put("signature", Wire.b64(keys.sign(message)));
        outer.put("request", Wire.b64(raw));
        byte[] response = transport.post("/v1/account", Wire.encode(OUTER, outer));
        // The reply must name the device as the hex SHA-256 of its identity SPKI, the awg key in
        // base64 and this call's challenge nonce.
        return verifyReply(response, sha256(device), Wire.b64(awg), challenge.get("nonce"),
                operation, fields);
    }

    /**
     * Package-level entry to the same verification without a transport round trip, returning only
     * the result fields.
     */
    Map<String, String> verifyResponse(byte[] raw, String device, String awg, String nonce,
                                       String operation, String[] fields) throws GeneralSecurityException {
        return verifyReply(raw, device, awg, nonce, operation, fields).fields;
    }

    private VerifiedReply verifyReply(byte[] raw, String device, String awg, String nonce,
                                      String operation, String[] fields)
            throws GeneralSecurityException {
        Map<String, String> outer = Wire.decode(raw, new String[] {"payload", "signature"}, 8192);
        byte[] payload = Wire.unb64(outer.get("payload"), 4096);
        // The signature is checked before the payload is parsed, so no unsigned field reaches the
        // decoder.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(serverKey);
        verifier.update(RESPONSE_DOMAIN);
        verifier.update(payload);
        if (!verifier.verify(Wire.unb64(outer.get("signature"), 80))) {
            throw new GeneralSecurityException("account signature rejected");
        }

        Map<String, String> body = Wire.decode(payload, RESPONSE, 4096);
        // Issued may run at most 30 ahead of now, and expires must follow both now and issued by
        // at most 60; with now = 1000 and issued = 1020, expires 1080 passes but 1081 fails.
        long now = clock.getAsLong(), issued = number(body.get("issued"), 1, 999_999_999_999L),
                expires = number(body.get("expires"), 1, 999_999_999_999L);
        if (!"1".equals(body.get("schema")) ||
                !audience.equals(body.get("audience")) || !device.equals(body.get("device")) ||
                !awg.equals(body.get("awg")) || !nonce.equals(body.get("nonce")) ||
                !operation.equals(body.get("operation")) ||
                now < 0 || issued > now + 30 || expires <= now || expires <= issued ||
                expires - issued > 60) {
            throw invalid();
        }
        // The result is itself a base64-encoded map, decoded against the caller's field list with
        // a 2048-byte limit.
        return new VerifiedReply(Wire.decode(Wire.unb64(body.get("result"), 2048), fields, 2048), expires);
    }

    /**
     * Accepts at most 128 bytes, requires the secp256r1 curve, generator, order and cofactor, and
     * demands that the key re-encode byte for byte to the input, rejecting alternate encodings of
     * the same key.
     */
    static PublicKey p256(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length > 128) throw invalid();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(raw));
        if (!(key instanceof ECPublicKey)) throw invalid();
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = params.getParameterSpec(ECParameterSpec.class),
                actual = ((ECPublicKey) key).getParams();
        if (!expected.getCurve().equals(actual.getCurve()) ||
                !expected.getGenerator().equals(actual.getGenerator()) ||
                !expected.getOrder().equals(actual.getOrder()) ||
                expected.getCofactor() != actual.getCofactor() ||
                !Arrays.equals(key.getEncoded(), raw)) {
            throw invalid();
        }
        return key;
    }

    static String sha256(byte[] raw) throws GeneralSecurityException {
        StringBuilder out = new StringBuilder();
        // Emits two lowercase hex digits per byte, high nibble first; byte 0x3F becomes "3f",
        // giving 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(raw)) {
            out.append(Character.forDigit((b & 255) >>> 4, 16));
            out.append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    static long number(String value, long minimum, long maximum) {
        // Plain decimal with no sign or leading zeros and at most 16 digits, so parseLong cannot
        // overflow; "007" is rejected, and the range check is inclusive at both ends.
        if (value == null || !value.matches("0|[1-9][0-9]{0,15}")) throw invalid();
        long out = Long.parseLong(value);
        if (out < minimum || out > maximum) throw invalid();
        return out;
    }

    static void checkLink(String link) {
        if (link == null || !link.matches("[a-f0-9]{32}")) throw invalid();
    }

    /**
     * Returns rather than throws so callers write throw invalid(), and every rejection carries the
     * same message.
     */
    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("account data rejected");
    }

    /** Accepts only a syntactically fixed Telegram start URL. */
    public static URI validatedTelegramUrl(String value) {
        // The bot name is a letter plus 4 to 31 word characters, and the start value is "nv", an
        // optional "a", an underscore and exactly 43 URL-safe characters.
        if (value == null || !value.matches("https://t[.]me/[A-Za-z][A-Za-z0-9_]{4,31}"
                + "[?]start=nv(?:a)?_[A-Za-z0-9_-]{43}")) {
            throw invalid();
        }
        return URI.create(value);
    }

    /** Prepares enrollment before account operations that need it. */
    public interface StartPreparation {
        /**
         * Runs before every trial claim and link start.
         */
        void initialize() throws IOException, GeneralSecurityException;
        /**
         * Runs at most once per trial claim or link start, only after a 404 not_enrolled failure.
         */
        void enroll() throws IOException, GeneralSecurityException;
    }

    /**
     * Pairs the decoded result with the signed expiry so Status can use it.
     */
    private static final class VerifiedReply {
        final Map<String, String> fields;
        final long expires;
        VerifiedReply(Map<String, String> fields, long expires) {
            this.fields = fields;
            this.expires = expires;
        }
    }

    public static final class Status {
        public final long telegramId;
        public final long entitlementUntil;
        public final long dailyLimit;
        public final long bonusDays;
        public final boolean subscriptionRecorded;
        public final boolean enforcementPending;
        public final boolean enforcementApplied;
        /** Freshness deadline taken from the signed response. */
        public final long statusExpiresAt;

        Status(Map<String, String> fields, long now) {
            // Assumes a freshness window of now + 60.
            this(fields, now, now + 60);
        }

        Status(Map<String, String> fields, long now, long responseExpires) {
            // The freshness deadline must lie in (now, now + 90].
            if (now < 0 || responseExpires <= now || responseExpires > now + 90) throw invalid();
            statusExpiresAt = responseExpires;
            // Zero means no linked account, as linked() reports.
            telegramId = number(fields.get("telegram"), 0, 4503599627370495L);
            entitlementUntil = number(fields.get("entitlement_until"), 0, 999_999_999_999L);
            dailyLimit = number(fields.get("daily_limit"), 1_000_000, 10_000_000_000L);
            // Price and period are range-checked but not kept.
            number(fields.get("price_minor"), 1, 100_000_000);
            bonusDays = number(fields.get("bonus_days"), 0, 366);
            number(fields.get("period_days"), 1, 366);
            subscriptionRecorded = "subscription".equals(fields.get("tier"));
            enforcementPending = "pending".equals(fields.get("enforcement"));
            enforcementApplied = "applied".equals(fields.get("enforcement"));
            // Currency must be RUB and payments_enabled "0"; a subscription tier needs pending or
            // applied enforcement and an entitlement after now, while every other snapshot must
            // read tier "free", enforcement "free" and entitlement 0, so any other tier is
            // rejected.
            if (!"RUB".equals(fields.get("currency")) || !"0".equals(fields.get("payments_enabled")) ||
                    (subscriptionRecorded ? (!enforcementPending && !enforcementApplied)
                            || entitlementUntil <= now
                            : !"free".equals(fields.get("tier")) || !"free".equals(fields.get("enforcement"))
                                    || entitlementUntil != 0)) {
                throw invalid();
            }
        }
        public boolean linked() { return telegramId != 0; }

        /** Returns true only while the applied subscription is fresh and not yet expired. */
        public boolean hasAppliedAccess(long now) {
            // Requires applied enforcement, a non-negative now before the signed freshness
            // deadline, and an entitlement that has not yet run out.
            return enforcementApplied && now >= 0 && now < statusExpiresAt && now < entitlementUntil;
        }
    }

    public static final class Referral {
        public final String url;
        public final long rewardDays;
        public final long awarded;
        Referral(Map<String, String> fields) {
            url = SharingLinks.referral(fields.get("referral_url"));
            // The reward must be exactly 31 days.
            rewardDays = number(fields.get("reward_days"), 31, 31);
            awarded = number(fields.get("awarded"), 0, 999_999_999);
        }
    }

    public static final class Link {
        public final String id;
        public final long expiresAt;
        public final long bonusDays;
        public final URI telegramUrl;
        Link(Map<String, String> fields, long now) {
            id = fields.get("link");
            checkLink(id);
            // The link must expire between now + 1 and now + 900 inclusive.
            expiresAt = number(fields.get("link_expires"), now + 1, now + 900);
            bonusDays = number(fields.get("bonus_days"), 0, 366);
            telegramUrl = validatedTelegramUrl(fields.get("telegram_url"));
        }
    }

    public static final class Pending {
        public final String id;
        public final String state;
        public final long telegramId;
        public final long expiresAt;
        Pending(Map<String, String> fields, String requestedId) {
            id = fields.get("link");
            checkLink(id);
            state = fields.get("link_state");
            // The state must be one of six fixed values and the id must match the requested link.
            if (!id.equals(requestedId) || state == null ||
                    !state.matches("pending|claimed|confirmed|cancelled|expired|locked")) {
                throw invalid();
            }
            telegramId = number(fields.get("telegram"), 0, 4503599627370495L);
            expiresAt = number(fields.get("link_expires"), 1, 999_999_999_999L);
            // A claimed link must name a nonzero Telegram id.
            if ("claimed".equals(state) && telegramId == 0) throw invalid();
        }
        /**
         * Confirmation is possible only while claimed and strictly before the link expires.
         */
        public boolean canConfirm(long now) { return "claimed".equals(state) && expiresAt > now; }
    }
}
