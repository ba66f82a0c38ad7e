// Stand-in for the control plane's account endpoint (POST /v1/account) and the Telegram sign-in service behind its handoff page /v1/account/open.
package stub.controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the signed operations of enrolled devices with signed replies. A started link is
 * claimed by a Telegram user once its handoff page posts the start value; the service then
 * sends that user a code (printed here, and kept in code) which confirms the link. Promo codes
 * and the device trial are refused: the stand-in grants no paid access.
 */
public final class Accounts implements ControlPlane.Handler, HttpHandler {
    static final String[] PROOF = {"action", "identity", "awg", "nonce", "expires", "request_sha256"};
    static final String[] REQUEST = {"operation", "link", "code", "telegram", "promo", "idempotency", "sku"};

    private static final class Link {
        final String id, device, start;
        final long expires;
        String state = "pending", code;
        long telegram;
        Link(String id, String device, String start, long expires) {
            this.id = id; this.device = device; this.start = start; this.expires = expires;
        }
    }

    private final ControlPlane plane;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<Long, String> referrals = new ConcurrentHashMap<>();
    /** Telegram ids of the linked devices, by device id. */
    public final Map<String, Long> linked = new ConcurrentHashMap<>();
    /** The last Telegram user who claimed a link, and the code the sign-in service sent them. */
    public volatile long telegram;
    public volatile String code;

    Accounts(ControlPlane plane) { this.plane = plane; }

    @Override
    public byte[] handle(byte[] body) throws Exception {
        Map<String, String> envelope = ControlPlane.decode(body, "payload", "signature", "request");
        Map<String, String> proof = plane.proof(envelope, PROOF, "nordval.account.request.v1\n", "account");
        byte[] raw = ControlPlane.unb64(envelope.get("request"));
        if (!ControlPlane.hex(sha256(raw)).equals(proof.get("request_sha256"))) throw new ControlPlane.Refused(403);
        Map<String, String> request = ControlPlane.decode(raw, REQUEST);
        String id = ControlPlane.hex(sha256(ControlPlane.unb64(proof.get("identity"))));
        ControlPlane.Device device = plane.devices.get(id);
        if (device == null || !device.awg.equals(proof.get("awg"))) throw new ControlPlane.Refused(404, "not_enrolled");
        String operation = request.get("operation");
        long now = System.currentTimeMillis() / 1000L;
        byte[] result;
        switch (operation) {
            case "status": result = status(id); break;
            case "referral_link": {
                Long telegram = linked.get(id);
                if (telegram == null) throw new ControlPlane.Refused(403, "account_not_linked");
                result = ControlPlane.encode("referral_url", "https://t.me/examplevpnbot?start=nvr_"
                        + referrals.computeIfAbsent(telegram, key -> token()), "reward_days", "31", "awarded", "0");
                break;
            }
            case "link_start": case "link_start_auto": {
                Link link = new Link(ControlPlane.hex(bytes(16)), id,
                        (operation.endsWith("auto") ? "nva_" : "nv_") + token(), now + 600);
                links.put(link.id, link);
                result = ControlPlane.encode("link", link.id, "telegram_url", "https://t.me/examplevpnbot?start="
                        + link.start, "link_expires", Long.toString(link.expires), "bonus_days", "0");
                break;
            }
            case "link_poll": case "link_cancel": case "link_confirm": {
                Link link = links.get(request.get("link"));
                if (link == null || !link.device.equals(id)) throw new ControlPlane.Refused(409, "link_unavailable");
                synchronized (link) {
                    boolean open = link.state.equals("pending") || link.state.equals("claimed");
                    if (open && link.expires <= now) link.state = "expired";
                    else if (open && operation.equals("link_cancel")) link.state = "cancelled";
                    if (operation.equals("link_confirm")) {
                        if (!link.state.equals("claimed")) throw new ControlPlane.Refused(409, "link_unavailable");
                        if (!Long.toString(link.telegram).equals(request.get("telegram"))
                                || !link.code.equals(request.get("code"))) {
                            throw new ControlPlane.Refused(403, "link_code_rejected");
                        }
                        link.state = "confirmed";
                        linked.put(id, link.telegram);
                    }
                }
                result = operation.equals("link_confirm") ? status(id) : ControlPlane.encode("link", link.id,
                        "link_state", link.state, "telegram", Long.toString(link.telegram),
                        "link_expires", Long.toString(link.expires));
                break;
            }
            // Promo codes and the device trial stay in force: nothing is granted here.
            case "redeem": case "device_trial": throw new ControlPlane.Refused(409, "promo_unavailable");
            default: throw new ControlPlane.Refused(400);
        }
        return plane.sign("nordval.account.response.v1\n", ControlPlane.encode("schema", "1",
                "audience", ControlPlane.AUDIENCE, "device", id, "awg", device.awg, "nonce", proof.get("nonce"),
                "issued", Long.toString(now), "expires", Long.toString(now + 60), "operation", operation,
                "result", ControlPlane.b64(result)));
    }

    /** Free tier, 300 MB a day; payments are off. */
    private byte[] status(String device) {
        return ControlPlane.encode("telegram", Long.toString(linked.getOrDefault(device, 0L)), "tier", "free",
                "entitlement_until", "0", "enforcement", "free", "daily_limit", "300000000", "bonus_days", "0",
                "price_minor", "19900", "currency", "RUB", "period_days", "30", "payments_enabled", "0");
    }

    /**
     * The handoff page: GET serves a page whose script posts the start value from its fragment;
     * the POST brings a Telegram user to the sign-in service, which claims the link and sends the code.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/v1/account/open".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                RoutingCatalogs.send(exchange, "text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8>"
                        + "<p>Открываем Telegram…</p><script>fetch(location.pathname,"
                        + "{method:'POST',body:location.hash.slice(1)})</script>").getBytes(StandardCharsets.UTF_8));
            } else {
                String start = new String(exchange.getRequestBody().readNBytes(64), StandardCharsets.US_ASCII);
                long now = System.currentTimeMillis() / 1000L;
                Link link = links.values().stream().filter(item -> item.start.equals(start)).findFirst().orElse(null);
                int status = 404;
                if (link != null) {
                    synchronized (link) {
                        if (link.state.equals("pending") && link.expires > now) {
                            link.state = "claimed";
                            // The Telegram id is drawn at random rather than taken from a Telegram
                            // account: an unsigned 52-bit draw, taken modulo 2^52 - 1 and plus
                            // one, lands in 1 to 2^52 - 1.
                            link.telegram = telegram = 1 + (random.nextLong() >>> 12) % ((1L << 52) - 1);
                            link.code = code = String.format("%08d", random.nextInt(100_000_000));
                            System.out.println("Telegram " + link.telegram + ": код входа " + link.code);
                            status = 204;
                        }
                    }
                }
                exchange.sendResponseHeaders(status, -1);
            }
        }
    }

    private String token() { return ControlPlane.b64(bytes(32)); }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }
}
