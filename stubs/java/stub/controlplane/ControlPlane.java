// Stand-in for the control plane: HTTPS server that checks the app's signed requests and answers with signed documents.
package stub.controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keys come from the folder in torsanex.controlplane.keys (default target): controlplane-tls.p12
 * (certificate for IP 127.0.0.1) and controlplane-signing.p12 (P-256 signing key), both with
 * the password "controlplane". Endpoints are small handlers added with route().
 */
public final class ControlPlane {
    public static final String AUDIENCE = "torsanex-android-pilot";
    static final String[] PROOF = {"action", "identity", "awg", "nonce", "expires"};
    static final String[] DIAGNOSTIC_PROOF = {"action", "identity", "nonce", "expires", "batchid", "events_sha256"};

    /** Answers a request body with a response body, or throws Refused. */
    public interface Handler { byte[] handle(byte[] body) throws Exception; }

    public static final class Refused extends Exception {
        final int status;
        final String code;
        public Refused(int status) { this(status, null); }
        /** Answered with the body "error=code", as the app reads a known failure. */
        public Refused(int status, String code) { super("refused " + status); this.status = status; this.code = code; }
    }

    /** A registered device: its identity hash, AWG key, peer id, address and manifest version. */
    public static final class Device {
        public final String id;
        public final String awg;
        public final String peer;
        public final String address;
        public final long version;
        long day;
        long used;
        Device(String id, String awg, String peer, String address, long version) {
            this.id = id; this.awg = awg; this.peer = peer; this.address = address; this.version = version;
        }
    }

    private record Challenge(String action, String identity, String awg, long expires) { }

    private final HttpsServer server;
    private final PrivateKey signingKey;
    private final String spki;
    private final String peerKey;
    private final String headerKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Paths of the requests received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Accepted diagnostic events as JSON objects, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Naive leases for enrolled devices; NaiveProxy checks credentials with naive::accepts. */
    public final NaiveLeases naive = new NaiveLeases(this);
    /** The routing catalogue and the app releases it publishes (GET endpoints). */
    public final RoutingCatalogs routing = new RoutingCatalogs(this);
    public final Releases releases = new Releases(this);
    /** Accounts, Telegram sign-in and referrals (POST /v1/account, the handoff page). */
    public final Accounts accounts = new Accounts(this);
    private final Set<String> eventIds = Collections.synchronizedSet(new HashSet<>());
    private boolean log;

    private ControlPlane(int port) throws Exception {
        String keys = System.getProperty("torsanex.controlplane.keys", "target");
        KeyStore signing = load(keys + "/controlplane-signing.p12");
        signingKey = (PrivateKey) signing.getKey("signing", "controlplane".toCharArray());
        spki = Base64.getEncoder().encodeToString(signing.getCertificate("signing").getPublicKey().getEncoded());
        KeyPairGenerator x25519 = KeyPairGenerator.getInstance("X25519");
        byte[] encoded = x25519.generateKeyPair().getPublic().getEncoded();
        // The raw 32-byte key ends the X.509 encoding.
        peerKey = Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        headerKey = Base64.getEncoder().encodeToString(bytes(32));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(load(keys + "/controlplane-tls.p12"), "controlplane".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // The first engine sets up the JDK's TLS curves once per JVM; made now, while the providers
        // are as when the context was chosen. Under Conscrypt, put first by Robolectric later, that
        // setup fails and every handshake with it.
        tls.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        route("/v1/challenge", body -> challenge(body, new String[] {"action", "identity", "awg"}));
        route("/v1/diagnostics/challenge", body -> challenge(body, new String[] {"action", "identity"}));
        for (String action : new String[] {"enroll", "status", "manifest"}) {
            route("/v1/" + action, body -> manifest(action, body));
        }
        route("/v1/quota", this::quota);
        route("/v1/diagnostics", this::diagnostics);
        route("/v1/naive", naive);
        route("/v1/account", accounts);
        server.createContext("/v1/account/open", accounts);
        server.createContext("/v1/routing", routing);
        server.createContext("/v1/releases/", releases);
        // The answers TunnelHealthChecker's probes expect (torsanex.probe.* point here).
        server.createContext("/generate_204", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/cdn-cgi/trace", exchange -> {
            byte[] trace = "ip=127.0.0.1\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, trace.length);
            exchange.getResponseBody().write(trace);
            exchange.close();
        });
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static ControlPlane start(int port) throws Exception {
        ControlPlane plane = new ControlPlane(port);
        plane.server.start();
        return plane;
    }

    public void stop() { server.stop(0); }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    /** The signing key's SPKI, standard base64 as torsanex.enrollment.spki takes it. */
    public String spki() { return spki; }

    public void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            int status = 200;
            byte[] answer = new byte[0];
            try (InputStream input = exchange.getRequestBody()) {
                if (!"POST".equals(exchange.getRequestMethod())
                        || !path.equals(exchange.getRequestURI().getPath())) throw new Refused(404);
                received.add(path);
                answer = handler.handle(input.readNBytes(16 * 1024));
            } catch (Refused refused) {
                status = refused.status;
                if (refused.code != null) answer = ("error=" + refused.code + "\n").getBytes(StandardCharsets.US_ASCII);
            } catch (Exception error) {
                status = 400;
            }
            if (log) System.out.println(status + " " + path);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.torsanex.v1");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    private byte[] challenge(byte[] body, String[] fields) throws Exception {
        Map<String, String> request = decode(body, fields);
        String action = request.get("action");
        // A diagnostics challenge binds no tunnel key; every other action must bind one.
        if ("diagnostics".equals(action) != (fields.length == 2)) throw new Refused(400);
        publicKey(request.get("identity"));
        if (fields.length == 3 && unb64(request.get("awg")).length != 32) throw new Refused(400);
        String nonce = b64(bytes(32));
        long expires = now() + 120;
        challenges.put(nonce, new Challenge(action, request.get("identity"), request.get("awg"), expires));
        return encode("nonce", nonce, "expires", Long.toString(expires));
    }

    /**
     * Checks a signed proof against its single-use challenge and the identity key it names, and
     * returns the proof's fields.
     */
    Map<String, String> proof(Map<String, String> envelope, String[] fields, String domain,
            String action) throws Exception {
        byte[] payload = unb64(envelope.get("payload"));
        Map<String, String> proof = decode(payload, fields);
        Challenge challenge = challenges.remove(proof.get("nonce"));
        if (challenge == null || challenge.expires < now() || !challenge.action.equals(action)
                || !challenge.action.equals(proof.get("action"))
                || !challenge.identity.equals(proof.get("identity"))
                || !java.util.Objects.equals(challenge.awg, proof.get("awg"))
                || !Long.toString(challenge.expires).equals(proof.get("expires"))) throw new Refused(403);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(proof.get("identity")));
        verifier.update(domain.getBytes(StandardCharsets.US_ASCII));
        verifier.update(payload);
        if (!verifier.verify(unb64(envelope.get("signature")))) throw new Refused(403);
        return proof;
    }

    private byte[] manifest(String action, byte[] body) throws Exception {
        Map<String, String> proof = proof(decode(body, "payload", "signature"), PROOF,
                "torsanex.enrollment.v1\n", action);
        String id = hex(MessageDigest.getInstance("SHA-256").digest(unb64(proof.get("identity"))));
        Device device = devices.get(id);
        if ("enroll".equals(action) && (device == null || !device.awg.equals(proof.get("awg")))) {
            // A new AWG key is a new registration with a higher manifest version.
            device = new Device(id, proof.get("awg"), hex(bytes(16)),
                    device == null ? "10.77." + (devices.size() / 250) + "." + (devices.size() % 250 + 2) : device.address,
                    device == null ? 1 : device.version + 1);
            devices.put(id, device);
        }
        if (device == null || !device.awg.equals(proof.get("awg"))) throw new Refused(404);
        // The endpoint must be a public IP literal (NativeConfigEncoder); the native stand-in sends
        // nothing to it.
        String profile = "[Interface]\nAddress = " + device.address + "/32\nDNS = 1.1.1.1\nMTU = 1280\n"
                + "Jc = 4\nJmin = 40\nJmax = 70\nS1 = 15\nS2 = 18\nS3 = 20\nS4 = 23\n"
                + "H1 = 1000000-1999999\nH2 = 2000000-2999999\nH3 = 3000000-3999999\nH4 = 4000000-4999999\n"
                + "HeaderProtectionKey = " + headerKey + "\n"
                + "[Peer]\nPublicKey = " + peerKey + "\nEndpoint = " + System.getProperty(
                        "torsanex.controlplane.endpoint", "192.88.99.1:51820")
                + "\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n";
        long now = now();
        return sign("torsanex.manifest.v1\n", encode("schema", "1", "audience", AUDIENCE,
                "device", id, "awg", device.awg, "peer", device.peer, "state", "ready",
                "version", Long.toString(device.version), "issued", Long.toString(now),
                "expires", Long.toString(now + 86_400), "profile",
                b64(profile.getBytes(StandardCharsets.US_ASCII))));
    }

    /** 300 MB a day per device; days start at 00:00 MSK (21:00 UTC). */
    private byte[] quota(byte[] body) throws Exception {
        Map<String, String> proof = proof(decode(body, "payload", "signature"), PROOF,
                "torsanex.enrollment.v1\n", "quota");
        String id = hex(MessageDigest.getInstance("SHA-256").digest(unb64(proof.get("identity"))));
        Device device = devices.get(id);
        if (device == null || !device.awg.equals(proof.get("awg"))) throw new Refused(404);
        long now = now(), day = (now + 10_800) / 86_400, reset = (day + 1) * 86_400 - 10_800;
        long limit = 300_000_000L, used;
        synchronized (device) {
            if (device.day != day) { device.day = day; device.used = 0; }
            used = Math.min(limit, device.used);
        }
        return sign("torsanex.quota.v1\n", encode("schema", "1", "audience", AUDIENCE,
                "device", id, "awg", device.awg, "peer", device.peer, "issued", Long.toString(now),
                "expires", Long.toString(Math.min(now + 60, reset)), "day", Long.toString(day),
                "reset", Long.toString(reset), "limit", Long.toString(limit),
                "used", Long.toString(used), "state", used == limit ? "exhausted" : "active"));
    }

    /** Keeps each new event once; an event id seen before counts as a duplicate. */
    private byte[] diagnostics(byte[] body) throws Exception {
        Map<String, String> envelope = decode(body, "payload", "signature", "events");
        Map<String, String> proof = proof(envelope, DIAGNOSTIC_PROOF, "torsanex.diagnostics.v1\n", "diagnostics");
        byte[] json = unb64(envelope.get("events"));
        if (!hex(MessageDigest.getInstance("SHA-256").digest(json)).equals(proof.get("events_sha256"))
                || !proof.get("batchid").matches("[a-f0-9]{32}")) throw new Refused(403);
        int accepted = 0, duplicates = 0;
        Matcher event = Pattern.compile("\\{[^{}]*\"eventId\":\"([a-f0-9]+)\"[^{}]*\\}")
                .matcher(new String(json, StandardCharsets.US_ASCII));
        while (event.find()) {
            if (eventIds.add(event.group(1))) {
                accepted++;
                events.add(event.group());
                if (log) System.out.println(event.group());
            } else {
                duplicates++;
            }
        }
        return encode("schema", "1", "batchid", proof.get("batchid"),
                "accepted", Integer.toString(accepted), "duplicates", Integer.toString(duplicates));
    }

    byte[] sign(String domain, byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signingKey);
        signer.update(domain.getBytes(StandardCharsets.US_ASCII));
        signer.update(payload);
        return encode("payload", b64(payload), "signature", b64(signer.sign()));
    }

    static Map<String, String> decode(byte[] body, String... fields) throws Refused {
        String[] lines = new String(body, StandardCharsets.US_ASCII).split("\n", -1);
        if (lines.length != fields.length + 1 || !lines[fields.length].isEmpty()) throw new Refused(400);
        Map<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < fields.length; index++) {
            if (!lines[index].startsWith(fields[index] + "=")) throw new Refused(400);
            values.put(fields[index], lines[index].substring(fields[index].length() + 1));
        }
        return values;
    }

    static byte[] encode(String... pairs) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < pairs.length; index += 2) {
            output.append(pairs[index]).append('=').append(pairs[index + 1]).append('\n');
        }
        return output.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    static byte[] unb64(String value) { return Base64.getUrlDecoder().decode(value); }

    static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        for (byte item : value) output.append(String.format("%02x", item & 255));
        return output.toString();
    }

    private static PublicKey publicKey(String identity) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(identity)));
    }

    private static KeyStore load(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(path)) { store.load(input, "controlplane".toCharArray()); }
        return store;
    }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    /** Runs the server on the given port and prints what the app needs to reach it. */
    public static void main(String[] args) throws Exception {
        ControlPlane plane = start(Integer.parseInt(args[0]));
        plane.log = true;
        System.out.println("-Dtorsanex.enrollment.url=" + plane.url() + " -Dtorsanex.enrollment.spki=" + plane.spki());
    }
}
