/*
 * Reads a strict route catalog in which every line is "id TAB kind TAB value TAB route" and ends
 * with a newline. It also answers lookups for the longest matching hostname rule and the longest
 * matching address prefix. parse checks the whole byte array and throws on the first bad line, so
 * a catalog is either fully accepted or not built at all. The accepted bytes are kept for
 * getSerialized, and the normalizing and validation helpers are shared with DomainRoutingPolicy.
 */
package com.torsanex.core.routing;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Strict reader for the tab-separated route-catalog format.
 */
public final class RouteCatalog {
    public static final int MAX_BYTES = 256 * 1024;
    public static final int MAX_RULES = 4096;

    public enum Route { DIRECT, VPN }
    public enum Kind { EXACT, SUFFIX, IPV4, IPV6 }

    /**
     * network and prefix are set only for IPV4 and IPV6 rules, and stay null and 0 for EXACT and
     * SUFFIX, which is how ipRule skips hostname rules.
     */
    public static final class Rule {
        public final String id;
        public final Kind kind;
        public final String value;
        public final Route route;
        private final byte[] network;
        private final int prefix;

        private Rule(String id, Kind kind, String value, Route route, byte[] network, int prefix) {
            this.id = id;
            this.kind = kind;
            this.value = value;
            this.route = route;
            this.network = network == null ? null : network.clone();
            this.prefix = prefix;
        }

        public static Rule of(String id, String kind, String value, String route) {
            // Kind and route must be lowercase here, so "EXACT" or "Vpn" is rejected before
            // valueOf runs.
            if (id == null || !id.matches("[a-z][a-z0-9_-]{0,63}") ||
                    kind == null || route == null ||
                    !kind.matches("exact|suffix|ipv4|ipv6") ||
                    !route.matches("direct|vpn")) {
                throw invalid();
            }
            Kind parsedKind = Kind.valueOf(kind.toUpperCase(Locale.ROOT));
            Route parsedRoute = Route.valueOf(route.toUpperCase(Locale.ROOT));
            byte[] network = null;
            int prefix = 0;
            if (parsedKind == Kind.EXACT || parsedKind == Kind.SUFFIX) {
                validateDomain(value);
            } else {
                // 49 characters is the longest canonical IPv6 text plus "/" and a three-digit
                // prefix.
                if (value == null || value.length() > 49) throw invalid();
                String[] parts = value.split("/", -1);
                // Prefix 0 and prefixes with leading zeros such as "08" fail the pattern.
                if (parts.length != 2 || !parts[1].matches("[1-9][0-9]{0,2}")) throw invalid();
                network = NumericAddress.parse(parts[0]);
                prefix = Integer.parseInt(parts[1]);
                if ((parsedKind == Kind.IPV4) != (network.length == 4) ||
                        prefix > network.length * 8 ||
                        !NumericAddress.canonical(network).equals(parts[0])) {
                    throw invalid();
                }
                // Bits beyond the prefix length must be zero.
                for (int bit = 0; bit < network.length * 8; bit++) {
                    if (bit >= prefix && (network[bit / 8] & (1 << (7 - bit % 8))) != 0) {
                        throw invalid();
                    }
                }
                rejectNonPublic(network, prefix);
            }
            return new Rule(id, parsedKind, value, parsedRoute, network, prefix);
        }

        /**
         * IPV4 and IPV6 rules never match a hostname.
         */
        boolean matchesHost(String host) {
            if (host == null) return false;
            if (kind == Kind.EXACT) return host.equals(value);
            if (kind != Kind.SUFFIX) return false;
            return host.equals(value) || host.endsWith("." + value);
        }

        private static void rejectNonPublic(byte[] address, int prefix) {
            String[] families = address.length == 4 ? new String[] {
                "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8",
                "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24",
                "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24",
                "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4"
            } : new String[] {
                "::/96", "::ffff:0:0/96", "64:ff9b::/96", "64:ff9b:1::/48",
                "100::/64", "2001::/32", "2001:db8::/32", "2002::/16",
                "fc00::/7", "fe80::/10", "ff00::/8"
            };
            for (String cidr : families) {
                String[] parts = cidr.split("/");
                byte[] denied = NumericAddress.parse(parts[0]);
                int deniedPrefix = Integer.parseInt(parts[1]);
                int shared = Math.min(prefix, deniedPrefix);
                if (NumericAddress.matches(address, denied, shared)) throw invalid();
            }
        }
    }

    private final byte[] serialized;
    private final List<Rule> rules;

    private RouteCatalog(byte[] serialized, List<Rule> rules) {
        // Copies in and out keep the stored bytes from being changed by the caller's array.
        this.serialized = serialized.clone();
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    public static RouteCatalog empty() {
        return new RouteCatalog(new byte[0], Collections.emptyList());
    }

    public static RouteCatalog parse(byte[] data) {
        // An empty input or one without a final newline is rejected before any decoding.
        if (data == null || data.length == 0 || data.length > MAX_BYTES ||
                data[data.length - 1] != '\n') {
            throw invalid();
        }
        String text = new String(data, StandardCharsets.US_ASCII);
        // Bytes above 0x7F do not decode back to themselves, so any non-ASCII byte makes the round
        // trip differ.
        if (!Arrays.equals(data, text.getBytes(StandardCharsets.US_ASCII))) {
            throw invalid();
        }
        String[] lines = text.split("\n", -1);
        // Because the text ends with "\n", the split leaves one trailing empty piece, so
        // lines.length - 1 is the rule count, from 1 up to MAX_RULES. Blank lines or lines ending
        // in "\r" fail on the field count or the route pattern.
        if (lines.length < 2 || lines.length > MAX_RULES + 1) throw invalid();
        List<Rule> parsed = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> selectors = new HashSet<>();
        for (int i = 0; i < lines.length - 1; i++) {
            String[] fields = lines[i].split("\t", -1);
            if (fields.length != 4) throw invalid();
            Rule rule = Rule.of(fields[0], fields[1], fields[2], fields[3]);
            // Ids and kind-plus-value selectors must be unique across the whole file.
            if (!ids.add(rule.id) || !selectors.add(rule.kind + ":" + rule.value)) {
                throw invalid();
            }
            parsed.add(rule);
        }
        return new RouteCatalog(data, parsed);
    }

    public byte[] getSerialized() {
        return serialized.clone();
    }

    public List<Rule> getRules() {
        return rules;
    }

    /**
     * Uses the same choice as the override lookup: the longer value wins, and EXACT beats SUFFIX
     * on equal length. A null hostname matches nothing.
     */
    public Rule domainRule(String hostname) {
        Rule best = null;
        for (Rule rule : rules) {
            if (!rule.matchesHost(hostname)) continue;
            if (best == null || rule.value.length() > best.value.length() ||
                    (rule.value.length() == best.value.length() && rule.kind == Kind.EXACT)) {
                best = rule;
            }
        }
        return best;
    }

    /**
     * Unparseable or null input means no match, not an error. Mapped IPv6 is turned into IPv4, so
     * it meets IPV4 rules, because matches needs equal lengths.
     */
    public Rule ipRule(String numericIp) {
        byte[] address;
        try {
            address = NumericAddress.effective(numericIp);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Rule best = null;
        for (Rule rule : rules) {
            if (rule.network == null) continue;
            if (NumericAddress.matches(rule.network, address, rule.prefix) &&
                    (best == null || rule.prefix > best.prefix)) {
                best = rule;
            }
        }
        return best;
    }

    static String normalizeHost(String hostname) {
        // Surrounding whitespace is rejected rather than trimmed, and only one trailing dot is
        // removed, so "a.example." becomes "a.example" but a double trailing dot leaves an empty
        // label that validateDomain rejects.
        if (hostname == null || hostname.length() > 1024 || hostname.isEmpty() ||
                !hostname.equals(hostname.trim())) {
            throw invalid();
        }
        String value = hostname.endsWith(".") ?
                hostname.substring(0, hostname.length() - 1) : hostname;
        try {
            value = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES)
                    .toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) {
            throw invalid();
        }
        validateDomain(value);
        return value;
    }

    static void validateDomain(String domain) {
        if (domain == null || domain.length() > 253 || domain.isEmpty() ||
                !domain.equals(domain.toLowerCase(Locale.ROOT))) {
            throw invalid();
        }
        String[] labels = domain.split("\\.", -1);
        // Single-label names are rejected apart from the three listed here.
        if (labels.length == 1 && !domain.equals("ru") && !domain.equals("su") &&
                !domain.equals("xn--p1ai")) {
            throw invalid();
        }
        for (String label : labels) {
            // Each label is 1 to 63 lowercase letters, digits or hyphens, with no hyphen at either
            // end.
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                throw invalid();
            }
            if (label.startsWith("xn--")) {
                // IDN.toUnicode returns its input unchanged when it cannot decode, so an unchanged
                // result, or one that does not convert back to the same label, rejects the label.
                String unicode = IDN.toUnicode(label);
                if (unicode.equals(label) ||
                        !IDN.toASCII(unicode, IDN.USE_STD3_ASCII_RULES).equals(label)) {
                    throw invalid();
                }
            }
        }
        if (domain.matches("[0-9.]+")) throw invalid();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("routing catalog rejected");
    }
}
