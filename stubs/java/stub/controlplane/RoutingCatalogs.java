// Stand-in for the control plane's routing channel: GET /v1/routing answers the current catalogue, signed.
package stub.controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

/** The published catalogue: its rules (RouteCatalog's lines), version and lifetime. */
public final class RoutingCatalogs implements HttpHandler {
    private final ControlPlane plane;
    public volatile String rules = "ru\tsuffix\tru\tdirect\ngosuslugi\texact\twww.gosuslugi.ru\tdirect\n";
    public volatile long version = 1;
    public volatile long lifetime = 7 * 86_400;
    /** When set, answers are signed with this key instead of the control plane's, as a forger's. */
    public volatile PrivateKey forger;

    RoutingCatalogs(ControlPlane plane) { this.plane = plane; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"/v1/routing".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            plane.received.add("/v1/routing");
            byte[] rules = this.rules.getBytes(StandardCharsets.US_ASCII);
            long now = System.currentTimeMillis() / 1000L;
            send(exchange, "application/vnd.torsanex.v1", sign(plane, forger, "nordval.routing.v1\n",
                    ControlPlane.encode("schema", "1", "audience", ControlPlane.AUDIENCE,
                    "version", Long.toString(version), "issued", Long.toString(now),
                    "expires", Long.toString(now + lifetime), "rules_sha256",
                    ControlPlane.hex(MessageDigest.getInstance("SHA-256").digest(rules)),
                    "rules", ControlPlane.b64(rules))));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    static byte[] sign(ControlPlane plane, PrivateKey forger, String domain, byte[] payload)
            throws Exception {
        if (forger == null) return plane.sign(domain, payload);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(forger);
        signer.update(domain.getBytes(StandardCharsets.US_ASCII));
        signer.update(payload);
        return ControlPlane.encode("payload", ControlPlane.b64(payload),
                "signature", ControlPlane.b64(signer.sign()));
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
