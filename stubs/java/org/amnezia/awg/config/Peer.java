// Stand-in for the AmneziaWG library's Peer: a [Peer] section of a wg-quick config.
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Peer {
    private static final List<String> KEYS = Arrays.asList("PublicKey", "PresharedKey", "Endpoint",
            "AllowedIPs", "PersistentKeepalive");

    private final Key publicKey;
    private final Key presharedKey;
    private final InetEndpoint endpoint;
    private final List<InetNetwork> allowedIps = new ArrayList<>();
    private final Integer persistentKeepalive;

    private Peer(Map<String, String> values) throws BadConfigException {
        publicKey = Section.key(values, "PublicKey");
        if (publicKey == null) throw new BadConfigException("PublicKey");
        presharedKey = Section.key(values, "PresharedKey");
        String text = values.get("Endpoint");
        endpoint = text == null ? null : Section.parse("Endpoint", text, InetEndpoint::parse);
        for (String item : Section.list(values.get("AllowedIPs"))) {
            allowedIps.add(Section.parse("AllowedIPs", item, InetNetwork::parse));
        }
        persistentKeepalive = Section.number(values, "PersistentKeepalive");
    }

    /** The section's lines, without the [Peer] header. */
    public static Peer parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        return new Peer(Section.read(lines, KEYS, Set.of("AllowedIPs")));
    }

    public Optional<InetEndpoint> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    public List<InetNetwork> getAllowedIps() {
        return Collections.unmodifiableList(allowedIps);
    }

    void appendUserspace(StringBuilder out) {
        out.append("public_key=").append(publicKey.toHex()).append('\n');
        if (presharedKey != null) out.append("preshared_key=").append(presharedKey.toHex()).append('\n');
        // The host is written as given, even a name, while the library writes the endpoint only
        // after its host resolves to an address.
        if (endpoint != null) out.append("endpoint=").append(endpoint).append('\n');
        if (persistentKeepalive != null) {
            out.append("persistent_keepalive_interval=").append(persistentKeepalive).append('\n');
        }
        out.append("replace_allowed_ips=true\n");
        for (InetNetwork network : allowedIps) out.append("allowed_ip=").append(network).append('\n');
    }
}
