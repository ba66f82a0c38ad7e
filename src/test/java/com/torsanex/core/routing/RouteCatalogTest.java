/*
 * Checks RouteCatalog's parsing of tab-separated lines (id, kind, match, route) and its lookups,
 * which pick the most specific rule. It also checks that malformed catalogues are refused, and
 * follows the order of decisions in DomainRoutingPolicy built on a catalogue: full mode, protected
 * names, the user's overrides, catalogue domain rules, then catalogue IP rules. Invalid input at
 * any step gives INVALID_INPUT.
 */
package com.torsanex.core.routing;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class RouteCatalogTest {
    /**
     * Two nested pairs: the ru suffix under the exact bank host, and a /16 network under one /32
     * host, each pair with opposite routes.
     */
    private static final byte[] CATALOG = ("ru\tsuffix\tru\tdirect\n"
            + "bank\texact\tonline.bank.ru\tvpn\n"
            + "net4\tipv4\t93.184.0.0/16\tdirect\n"
            + "host4\tipv4\t93.184.216.34/32\tvpn\n").getBytes(US_ASCII);

    @Test
    public void parsesRulesAndPicksTheMostSpecific() {
        RouteCatalog catalog = RouteCatalog.parse(CATALOG);
        // The serialized form is the exact input bytes.
        assertArrayEquals(CATALOG, catalog.getSerialized());
        assertEquals(4, catalog.getRules().size());
        assertEquals("ru", catalog.domainRule("news.ru").id);
        // An exact rule beats a suffix rule for the same name.
        assertEquals("bank", catalog.domainRule("online.bank.ru").id);
        assertNull(catalog.domainRule("example.com"));
        // The /32 rule beats the /16 rule, and an IPv4-mapped IPv6 address is matched against the
        // IPv4 rules.
        assertEquals("host4", catalog.ipRule("93.184.216.34").id);
        assertEquals("net4", catalog.ipRule("::ffff:93.184.1.1").id);
        assertNull(catalog.ipRule("not-an-ip"));
    }

    @Test
    public void refusesMalformedCatalogues() {
        // Among the refused inputs: an empty catalogue, a missing final newline, CRLF, an
        // uppercase id or route, host bits set under a /16, a /0 prefix, a repeated id, the same
        // name with two routes, a blank line, and a Cyrillic letter in a domain.
        String[] bad = {
            "", "a\texact\tx.ru\tvpn", "a\texact\tx.ru\tvpn\r\n", "A\texact\tx.ru\tvpn\n",
            "a\texact\tx.ru\tVPN\n", "a\tipv4\t10.0.0.0/8\tdirect\n", "a\tipv4\t93.184.0.1/16\tdirect\n",
            "a\tipv4\t93.184.0.0/0\tdirect\n", "a\texact\tx.ru\tvpn\na\texact\ty.ru\tvpn\n",
            "a\texact\tx.ru\tvpn\nb\texact\tx.ru\tdirect\n", "a\texact\tx.ru\tvpn\n\n", "a\texact\tх.ru\tvpn\n"
        };
        for (String text : bad) {
            assertThrows(text, IllegalArgumentException.class,
                    () -> RouteCatalog.parse(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void domainPolicyOrdersProtectedOverridesCatalogue() {
        RouteCatalog catalog = RouteCatalog.parse(CATALOG);
        List<RouteCatalog.Rule> overrides =
                List.of(RouteCatalog.Rule.of("mine", "exact", "news.ru", "vpn"),
                        RouteCatalog.Rule.of("chat", "suffix", "chatgpt.com", "direct"));
        DomainRoutingPolicy policy = new DomainRoutingPolicy(catalog, overrides, List.of("secret.example"));
        DomainRoutingPolicy.Mode auto = DomainRoutingPolicy.Mode.AUTO;
        // FULL mode decides before any rule is looked at.
        assertEquals(DomainRoutingPolicy.Reason.FULL_MODE,
                policy.decide(DomainRoutingPolicy.Mode.FULL, "sport.ru", null).reason);
        // api.chatgpt.com, covered by a direct suffix override, reports PROTECTED, as does a
        // subdomain of the protected entry secret.example.
        assertEquals(DomainRoutingPolicy.Reason.PROTECTED, policy.decide(auto, "api.chatgpt.com", null).reason);
        assertEquals(DomainRoutingPolicy.Reason.PROTECTED, policy.decide(auto, "a.secret.example", null).reason);
        // The exact override for news.ru takes precedence over the catalogue's ru suffix.
        DomainRoutingPolicy.Decision override = policy.decide(auto, "news.ru", null);
        assertEquals(RouteCatalog.Route.VPN, override.route);
        assertEquals("mine", override.ruleId);
        // Mixed case and a trailing dot are normalised, so Sport.RU. matches the ru suffix.
        DomainRoutingPolicy.Decision domain = policy.decide(auto, "Sport.RU.", null);
        assertEquals(RouteCatalog.Route.DIRECT, domain.route);
        assertEquals(DomainRoutingPolicy.Reason.CATALOG_DOMAIN, domain.reason);
        assertEquals(DomainRoutingPolicy.Reason.CATALOG_IP, policy.decide(auto, null, "93.184.1.2").reason);
        assertEquals(DomainRoutingPolicy.Reason.UNKNOWN, policy.decide(auto, "example.com", "8.8.8.8").reason);
        // A malformed domain makes the whole decision invalid even though the IP would match; a
        // null mode does the same.
        assertEquals(DomainRoutingPolicy.Reason.INVALID_INPUT, policy.decide(auto, " bad", "93.184.1.2").reason);
        assertEquals(DomainRoutingPolicy.Reason.INVALID_INPUT, policy.decide(null, "sport.ru", null).reason);

        // Overrides may only match domains, and protected entries must be valid names; a null
        // catalogue is refused too.
        assertThrows(IllegalArgumentException.class, () -> new DomainRoutingPolicy(catalog,
                List.of(RouteCatalog.Rule.of("ip", "ipv4", "93.184.0.0/16", "direct")), Collections.emptyList()));
        assertThrows(IllegalArgumentException.class,
                () -> new DomainRoutingPolicy(catalog, Collections.emptyList(), List.of("not a domain")));
        assertThrows(IllegalArgumentException.class, () -> new DomainRoutingPolicy(null, overrides, List.of()));
    }
}
