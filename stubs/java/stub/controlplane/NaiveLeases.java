// Stand-in for the control plane's Naive lease endpoint: POST /v1/naive issues signed leases whose credentials NaiveProxy accepts.
package stub.controlplane;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An enrolled device gets a lease bound to its id, AWG key and peer. Its credentials stay the
 * same while a lease of it is valid, so renewals keep them; accepts() is NaiveProxy's check.
 */
public final class NaiveLeases implements ControlPlane.Handler {
    private record Credentials(String username, String password, long until) { }

    private final ControlPlane plane;
    private final Map<String, Credentials> credentials = new ConcurrentHashMap<>();
    private final AtomicLong version = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    /** Where the proxy listens: a DNS name for TLS, its port, pinned to this machine. */
    public volatile String domain = "naive.torsanex.test";
    public volatile int port = 443;
    public volatile long lifetime = 12 * 3600;

    NaiveLeases(ControlPlane plane) { this.plane = plane; }

    @Override
    public byte[] handle(byte[] body) throws Exception {
        Map<String, String> proof = plane.proof(ControlPlane.decode(body, "payload", "signature"),
                ControlPlane.PROOF, "torsanex.enrollment.v1\n", "naive");
        String id = ControlPlane.hex(MessageDigest.getInstance("SHA-256")
                .digest(ControlPlane.unb64(proof.get("identity"))));
        ControlPlane.Device device = plane.devices.get(id);
        if (device == null || !device.awg.equals(proof.get("awg"))) throw new ControlPlane.Refused(404);
        long now = System.currentTimeMillis() / 1000L, expires = now + lifetime;
        Credentials issued = credentials.compute(id, (key, old) -> old != null && old.until > now
                ? new Credentials(old.username, old.password, expires)
                : new Credentials(token(), token(), expires));
        // Versions only grow, also across restarts of the stand-in.
        long next = version.updateAndGet(previous -> Math.max(previous + 1, now));
        return plane.sign("torsanex.naive.v1\n", ControlPlane.encode("schema", "1",
                "audience", ControlPlane.AUDIENCE, "device", id, "awg", device.awg,
                "peer", device.peer, "version", Long.toString(next), "issued", Long.toString(now),
                "expires", Long.toString(expires), "endpoint", "stand-in", "domain", domain,
                "port", Integer.toString(port), "ipv4", "127.0.0.1",
                "username", issued.username, "password", issued.password));
    }

    private String token() {
        byte[] value = new byte[24];
        random.nextBytes(value);
        return ControlPlane.b64(value);
    }

    /** {username, password} of a lease that is still valid. */
    public boolean accepts(String[] presented) {
        long now = System.currentTimeMillis() / 1000L;
        return credentials.values().stream().anyMatch(issued -> issued.until > now
                && issued.username.equals(presented[0]) && issued.password.equals(presented[1]));
    }
}
