/*
 * Validates a batch of telemetry event maps against fixed field, vocabulary and numeric-range
 * rules, encodes them as compact ASCII JSON, and uploads them under a signed proof. send copies
 * the list, encodes it at the current clock, requests a server challenge, checks its nonce and
 * expiry, puts a SHA-256 of the JSON into the proof, signs domain tag plus proof, posts the
 * envelope and checks the acknowledgement. With device keys the proof carries the tunnel key and
 * uses the telemetry endpoints; forInstallation omits that key and uses the diagnostics endpoints
 * and a separate domain tag. Local rejections throw IllegalArgumentException.
 */
package com.torsanex.app.diagnostics;

import com.torsanex.app.enrollment.EnrollmentClient;
import com.torsanex.app.enrollment.Wire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Signs and transmits a closed batch of telemetry events.
 *
 * <p>Events are validated against a fixed field list and encoded as compact JSON; the signed proof
 * carries a SHA-256 digest of that JSON, and wall-clock time is used for challenge freshness.</p>
 */
public final class TelemetryClient {
    /**
     * Caps events per batch in both send and encodeEvents, and also caps each count parsed from
     * the acknowledgement.
     */
    public static final int MAX_EVENTS = 20;
    /**
     * Limit on the encoded JSON array; because the per-event check keeps the text below this, the
     * closing bracket still fits and the result is at most 4096 ASCII bytes.
     */
    public static final int MAX_BATCH_BYTES = 4096;

    /**
     * Order of this array fixes the key order of every encoded event; it also bounds how many keys
     * an event map may have.
     */
    private static final String[] FIELDS = eventFields();
    private static final String[] REQUIRED = {"eventId", "epochSeconds", "kind", "phase", "network"};
    /**
     * Field lists passed to Wire for the telemetry challenge, signed proof, upload envelope and
     * acknowledgement.
     */
    private static final String[] CHALLENGE = {"action", "identity", "awg"};
    private static final String[] PROOF = {"action", "identity", "awg", "nonce", "expires", "batchid", "events_sha256"};
    private static final String[] ENVELOPE = {"payload", "signature", "events"};
    private static final String[] ACK = {"schema", "batchid", "accepted", "duplicates"};
    /**
     * Prefixed to the proof payload before signing; the installation mode uses a different prefix,
     * so the two modes never sign identical messages.
     */
    private static final byte[] DOMAIN =
            "torsanex.telemetry.v1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Installation variants omit "awg" because that mode has no tunnel key.
     */
    private static final String[] INSTALL_CHALLENGE = {"action", "identity"};
    private static final String[] INSTALL_PROOF =
            {"action", "identity", "nonce", "expires", "batchid", "events_sha256"};
    private static final byte[] INSTALL_DOMAIN =
            "torsanex.diagnostics.v1\n".getBytes(StandardCharsets.US_ASCII);
    private static final Set<String> ALLOWED_FIELDS = set(FIELDS);
    private static final Set<String> KINDS = set("phase", "health", "network", "app", "enrollment",
            "probe", "error", "crash");
    private static final Set<String> PHASES = set("INITIALIZING", "ENROLLING", "NO_PROFILE", "READY",
            "IMPORTING", "STARTING_TUNNEL", "TUNNEL_CREATED", "HANDSHAKE_CONFIRMED",
            "INTERNET_CONFIRMED", "DEGRADED", "STOPPING", "ERROR", "UNKNOWN");
    private static final Set<String> NETWORKS = set("wifi", "cellular", "ethernet", "none", "other", "unknown");
    private static final Set<String> REASONS = set("none", "timeout", "tls", "io", "http", "cancelled",
            "worker_busy", "offline", "permission_denied", "no_handshake", "stale_handshake",
            "probe_failed", "partial_probe", "vpn_network_missing", "backend_error",
            "storage_error", "validation_failed", "rate_limited", "quota_exhausted",
            "system_stopped", "unknown");
    /**
     * Inclusive [min, max] per numeric field; a field listed here is encoded as a JSON number, and
     * any other field must be a short token string.
     */
    private static final Map<String, long[]> BOUNDS;

    static {
        Map<String, long[]> bounds = new LinkedHashMap<>();
        // Coarse sanity range; encodeEvents further narrows epochSeconds to a window around the
        // caller's current time.
        bounds.put("epochSeconds", new long[] {946_684_800L, 4_102_444_800L});
        bounds.put("elapsedMs", new long[] {0L, 86_400_000L});
        bounds.put("handshakeAgeSec", new long[] {-1L, 604_800L});
        bounds.put("rxBytes", new long[] {0L, 1_000_000_000_000L});
        bounds.put("txBytes", new long[] {0L, 1_000_000_000_000L});
        bounds.put("probeOk", new long[] {0L, 20L});
        bounds.put("probeTotal", new long[] {0L, 20L});
        bounds.put("probeIndex", new long[] {-1L, 1L});
        bounds.put("mtu", new long[] {576L, 9000L});
        bounds.put("androidSdk", new long[] {26L, 100L});
        bounds.put("appVersion", new long[] {1L, Integer.MAX_VALUE});
        bounds.put("pathSchema", new long[] {1L, 1L});
        // Every path diagnostic field shares the same non-negative range.
        for (String field : PathDiagnostics.FIELDS) {
            bounds.put(field, new long[] {0L, 1_000_000_000_000L});
        }
        BOUNDS = Collections.unmodifiableMap(bounds);
    }

    private static String[] eventFields() {
        List<String> fields = new ArrayList<>(Arrays.asList(
                "eventId", "epochSeconds", "kind", "phase", "network", "session", "networkSession",
                "elapsedMs", "handshakeAgeSec", "rxBytes", "txBytes", "probeOk", "probeTotal", "probeIndex",
                "mtu", "androidSdk", "appVersion", "reason", "operation", "protocol", "errorType",
                "errorClass", "errorFingerprint", "pathSchema"));
        fields.addAll(PathDiagnostics.FIELDS);
        return fields.toArray(new String[0]);
    }

    /**
     * Key source for signing; send requires the public key to be 1 to 128 bytes.
     */
    public interface IdentityKeys {
        byte[] identityPublicSpki() throws IOException, GeneralSecurityException;
        byte[] sign(byte[] message) throws IOException, GeneralSecurityException;
    }

    private final IdentityKeys keys;
    /**
     * Null only in installation mode; send picks action, endpoints, proof fields and domain from
     * whether this is null.
     */
    private final EnrollmentClient.DeviceKeys legacyKeys;
    private final EnrollmentClient.Transport transport;
    /**
     * Returns epoch seconds; read once for event freshness and again for challenge expiry.
     */
    private final LongSupplier clock;

    /** Signs telemetry with the device keys, including the tunnel public key in the proof. */
    public TelemetryClient(EnrollmentClient.DeviceKeys keys,
            EnrollmentClient.Transport transport, LongSupplier epochSeconds) {
        // Adapts the device keys so both modes sign through one interface; the same object is also
        // kept as legacyKeys to supply the tunnel key.
        this(new IdentityKeys() {
            @Override
            public byte[] identityPublicSpki() throws IOException, GeneralSecurityException {
                return keys.identityPublicSpki();
            }
            @Override
            public byte[] sign(byte[] message) throws IOException, GeneralSecurityException {
                return keys.sign(message);
            }
        }, keys, transport, epochSeconds);
    }

    private TelemetryClient(IdentityKeys keys, EnrollmentClient.DeviceKeys legacyKeys,
            EnrollmentClient.Transport transport, LongSupplier clock) {
        this.keys = Objects.requireNonNull(keys);
        this.legacyKeys = legacyKeys;
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
    }

    /** Signs installation-only diagnostics with the identity key alone, without a tunnel key. */
    public static TelemetryClient forInstallation(IdentityKeys keys,
            EnrollmentClient.Transport transport, LongSupplier epochSeconds) {
        return new TelemetryClient(keys, null, transport, epochSeconds);
    }

    /**
     * Synchronized, so one client runs at most one challenge and upload at a time; batchId must be
     * 32 lowercase hex characters and the list must hold 1 to 20 events.
     */
    public synchronized Ack send(String batchId, List<Map<String, Object>> events)
            throws IOException, GeneralSecurityException {
        if (batchId == null || !batchId.matches("[a-f0-9]{32}")
                || events == null || events.isEmpty() || events.size() > MAX_EVENTS) {
            throw invalid();
        }
        // A concurrent caller must not change an element between validation, signing, and upload.
        List<Map<String, Object>> sealed = new ArrayList<>(events);
        // Encoding comes before any network call, so a bad event fails without contacting the
        // server.
        byte[] eventsJson = encodeEvents(sealed, clock.getAsLong());
        // Kept to check that the acknowledgement accounts for every sealed event.
        int sealedCount = sealed.size();
        Map<String, String> claims = new LinkedHashMap<>();
        byte[] identity = keys.identityPublicSpki();
        if (identity.length == 0 || identity.length > 128) throw invalid();
        boolean installationOnly = legacyKeys == null;
        claims.put("action", installationOnly ? "diagnostics" : "telemetry");
        claims.put("identity", Wire.b64(identity));
        if (!installationOnly) {
            // The tunnel public key must be exactly 32 bytes.
            byte[] awg = legacyKeys.awgPublicKey();
            if (awg.length != 32) throw invalid();
            claims.put("awg", Wire.b64(awg));
        }
        Map<String, String> challenge = Wire.decode(transport.post(
                installationOnly ? "/v1/diagnostics/challenge" : "/v1/challenge",
                Wire.encode(installationOnly ? INSTALL_CHALLENGE : CHALLENGE, claims)),
                new String[] {"nonce", "expires"}, 256);
        // The nonce must decode to exactly 32 bytes.
        if (Wire.unb64(challenge.get("nonce"), 32).length != 32) throw invalid();
        String expiry = challenge.get("expires");
        // At most 12 digits with no leading zero, so parseLong cannot overflow and "0" or "0123"
        // are rejected.
        if (!expiry.matches("[1-9][0-9]{0,11}")) throw invalid();
        long expires = Long.parseLong(expiry);
        long now = clock.getAsLong();
        // The challenge must expire in the future and within 150 seconds: with now = 1000, expires
        // 1001 through 1150 pass and 1000 or 1151 fail.
        if (expires <= now || expires > now + 150) throw invalid();

        // Copies the server's nonce and expiry into the claims so the signed proof binds them.
        claims.putAll(challenge);
        claims.put("batchid", batchId);
        StringBuilder digest = new StringBuilder();
        // Lowercase hex of the SHA-256 of the exact bytes sent as "events", 64 characters, so the
        // signature covers the event contents; a byte 0xab becomes "ab".
        for (byte value : MessageDigest.getInstance("SHA-256").digest(eventsJson)) {
            digest.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
        }
        claims.put("events_sha256", digest.toString());
        byte[] payload = Wire.encode(installationOnly ? INSTALL_PROOF : PROOF, claims);
        byte[] domain = installationOnly ? INSTALL_DOMAIN : DOMAIN;
        // The signed message is the domain tag followed directly by the encoded proof.
        byte[] message = new byte[domain.length + payload.length];
        System.arraycopy(domain, 0, message, 0, domain.length);
        System.arraycopy(payload, 0, message, domain.length, payload.length);

        Map<String, String> envelope = new LinkedHashMap<>();
        envelope.put("payload", Wire.b64(payload));
        envelope.put("signature", Wire.b64(keys.sign(message)));
        envelope.put("events", Wire.b64(eventsJson));
        byte[] request = Wire.encode(ENVELOPE, envelope);
        // Rejects an envelope over 8192 bytes before it is posted.
        if (request.length > 8192) throw invalid();

        Map<String, String> ack = Wire.decode(transport.post(
                installationOnly ? "/v1/diagnostics" : "/v1/telemetry", request), ACK, 256);
        // The acknowledgement must use schema "1" and echo this batch id.
        if (!"1".equals(ack.get("schema")) || !batchId.equals(ack.get("batchid"))) throw invalid();
        int accepted = count(ack.get("accepted"));
        int duplicates = count(ack.get("duplicates"));
        // For 5 sent events, 3 accepted plus 2 duplicates passes, while 3 plus 1 is rejected.
        if (accepted + duplicates != sealedCount) throw invalid();
        return new Ack(batchId, accepted, duplicates);
    }

    /**
     * Returns the JSON array bytes or throws; nowSeconds sets the allowed epochSeconds window.
     */
    public static byte[] encodeEvents(List<Map<String, Object>> events, long nowSeconds) {
        if (events == null || events.isEmpty() || events.size() > MAX_EVENTS) throw invalid();
        Set<String> ids = new HashSet<>();
        StringBuilder json = new StringBuilder("[");
        boolean firstEvent = true;
        for (Map<String, Object> raw : events) {
            // Cheap early reject before copying: a map with more keys than known fields cannot be
            // valid.
            if (raw == null || raw.size() > FIELDS.length) throw invalid();
            // Later checks and the output all read this copy, so they see one consistent set of
            // values.
            Map<String, Object> event = new LinkedHashMap<>(raw);
            if (!ALLOWED_FIELDS.containsAll(event.keySet())) throw invalid();
            for (String field : REQUIRED) if (!event.containsKey(field)) throw invalid();
            // eventId must be 16 or 32 lowercase hex characters and unique within the batch; a
            // repeat fails the set insertion.
            if (!ids.add(string(event.get("eventId"), "(?:[a-f0-9]{16}|[a-f0-9]{32})")))
                throw invalid();
            if (!firstEvent) json.append(',');
            firstEvent = false;
            json.append('{');
            boolean first = true;
            // Walking FIELDS rather than the map gives a fixed key order whatever order the
            // caller's map uses.
            for (String field : FIELDS) {
                if (!event.containsKey(field)) continue;
                Object value = event.get(field);
                if (!first) json.append(',');
                first = false;
                // Field names come from FIELDS and string values are limited to letters, digits
                // and underscore, so no JSON escaping is needed.
                json.append('"').append(field).append("\":");
                if (BOUNDS.containsKey(field)) {
                    // Only integral boxed types pass; a Double or a numeric String is rejected.
                    long number = number(value);
                    long[] bounds = BOUNDS.get(field);
                    if (number < bounds[0] || number > bounds[1]) throw invalid();
                    // epochSeconds must be newer than seven days ago and at most 300 seconds
                    // ahead: with now = 1_000_000, values 395_201 through 1_000_300 pass.
                    if ("epochSeconds".equals(field) && (number <= nowSeconds - 604_800L
                            || number > nowSeconds + 300L)) throw invalid();
                    json.append(number);
                } else {
                    String text = string(value, "[A-Za-z0-9_]{1,32}");
                    if ("kind".equals(field) && !KINDS.contains(text)
                            || "phase".equals(field) && !PHASES.contains(text)
                            || "network".equals(field) && !NETWORKS.contains(text)
                            || "reason".equals(field) && !REASONS.contains(text)) throw invalid();
                    if (("session".equals(field) || "networkSession".equals(field))
                            && !text.matches("[a-f0-9]{16}")) throw invalid();
                    if (("errorClass".equals(field) || "errorFingerprint".equals(field))
                            && !text.matches("[a-f0-9]{32}")) throw invalid();
                    // These lookups serve only as name checks against the SafeError types; their
                    // results are discarded.
                    if ("operation".equals(field)) SafeError.Operation.valueOf(text);
                    if ("protocol".equals(field)) SafeError.Protocol.valueOf(text);
                    if ("errorType".equals(field)) SafeError.Type.valueOf(text);
                    json.append('"').append(text).append('"');
                }
            }
            // probeOk and probeTotal must appear together, with probeOk not above probeTotal.
            if (event.containsKey("probeOk") != event.containsKey("probeTotal"))
                throw invalid();
            if (event.containsKey("probeOk") && number(event.get("probeOk"))
                    > number(event.get("probeTotal"))) throw invalid();
            // Probe events must report elapsedMs, probeIndex and reason.
            if ("probe".equals(event.get("kind")) && (!event.containsKey("elapsedMs")
                    || !event.containsKey("probeIndex") || !event.containsKey("reason")))
                throw invalid();
            // Error and crash events must carry all five error fields; other kinds may carry none,
            // except that health events may carry protocol.
            boolean error = "error".equals(event.get("kind")) || "crash".equals(event.get("kind"));
            Set<String> errorFields = set("operation", "protocol", "errorType", "errorClass",
                    "errorFingerprint");
            if (error && !event.keySet().containsAll(errorFields)) throw invalid();
            if (!error) {
                errorFields = new HashSet<>(errorFields);
                if ("health".equals(event.get("kind"))) errorFields.remove("protocol");
                if (!Collections.disjoint(event.keySet(), errorFields)) throw invalid();
            }
            // Path diagnostics are only accepted as a complete set on naive health events.
            boolean path = event.containsKey("pathSchema")
                    || !Collections.disjoint(event.keySet(), PathDiagnostics.FIELDS);
            // Because protocol is allowed on non-error events only for health, that is the one
            // kind that can also meet the "naive" requirement here.
            if (path && (!"health".equals(event.get("kind")) || !"naive".equals(event.get("protocol"))
                    || !event.containsKey("pathSchema")
                    || !event.keySet().containsAll(PathDiagnostics.FIELDS))) throw invalid();
            json.append('}');
            // Checked after each event so an oversized batch fails early; the minus one reserves
            // room for the closing bracket.
            if (json.length() > MAX_BATCH_BYTES - 1) throw invalid();
        }
        json.append(']');
        // Every character written is ASCII, so this encoding loses nothing.
        return json.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static long number(Object value) {
        if (!(value instanceof Long) && !(value instanceof Integer)
                && !(value instanceof Short) && !(value instanceof Byte))
            throw invalid();
        return ((Number) value).longValue();
    }

    private static Set<String> set(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    private static String string(Object value, String pattern) {
        if (!(value instanceof String) || !((String) value).matches(pattern)) throw invalid();
        return (String) value;
    }

    /**
     * Accepts "0" or one to two digits without a leading zero, capped at MAX_EVENTS: "07" and "21"
     * are rejected.
     */
    private static int count(String value) {
        if (!value.matches("0|[1-9][0-9]?")) throw invalid();
        int result = Integer.parseInt(value);
        if (result > MAX_EVENTS) throw invalid();
        return result;
    }

    /**
     * Every rejection uses one message, so callers cannot tell from it which check failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("telemetry data rejected");
    }

    /**
     * Result of an accepted upload; accepted plus duplicates always equals the number of events
     * sent.
     */
    public static final class Ack {
        public final String batchId;
        public final int accepted;
        public final int duplicates;
        private Ack(String batchId, int accepted, int duplicates) {
            this.batchId = batchId;
            this.accepted = accepted;
            this.duplicates = duplicates;
        }
    }
}
