/*
 * Decides whether a connection goes DIRECT or through the VPN, checking in a fixed order: the
 * mode, the built-in and caller-supplied protected domains, local override rules, then the
 * catalog's domain rules and finally its numeric-address rules. The first check that gives an
 * answer wins, and anything left unmatched goes to the VPN with reason UNKNOWN. Overrides and
 * protected domains are checked once in the constructor and then held in unmodifiable lists, so
 * decide reads only fixed state.
 */
package com.torsanex.core.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides whether a connection is routed directly or through the VPN.
 */
public final class DomainRoutingPolicy {
    public enum Mode {
        AUTO,
        FULL
    }

    public enum Reason {
        PROTECTED,
        FULL_MODE,
        LOCAL_OVERRIDE,
        CATALOG_DOMAIN,
        CATALOG_IP,
        UNKNOWN,
        INVALID_INPUT
    }

    /**
     * ruleId holds the id of the matching rule for override and catalog decisions, and is null for
     * every decision built by vpn().
     */
    public static final class Decision {
        public final RouteCatalog.Route route;
        public final Reason reason;
        public final String ruleId;

        private Decision(RouteCatalog.Route route, Reason reason, String ruleId) {
            this.route = route;
            this.reason = reason;
            this.ruleId = ruleId;
        }
    }

    private final RouteCatalog catalog;
    private final List<RouteCatalog.Rule> overrides;
    private final List<String> protectedDomains;

    /**
     * Over 128 overrides or over 32 extra protected domains rejects the whole policy rather than
     * cutting the lists down.
     */
    public DomainRoutingPolicy(RouteCatalog catalog, List<RouteCatalog.Rule> overrides,
            List<String> additionalProtected) {
        if (catalog == null || overrides == null || additionalProtected == null ||
                overrides.size() > 128 || additionalProtected.size() > 32) {
            throw new IllegalArgumentException("routing policy rejected");
        }
        this.catalog = catalog;
        List<RouteCatalog.Rule> validated = new ArrayList<>();
        Set<String> selectors = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (RouteCatalog.Rule rule : overrides) {
            // Only hostname rules are accepted, and both the kind-plus-value selector and the id
            // must be unique, so an EXACT and a SUFFIX rule on the same value may coexist.
            if (rule == null || (rule.kind != RouteCatalog.Kind.EXACT &&
                    rule.kind != RouteCatalog.Kind.SUFFIX) ||
                    !selectors.add(rule.kind + ":" + rule.value) || !ids.add(rule.id)) {
                throw new IllegalArgumentException("routing overrides rejected");
            }
            validated.add(rule);
        }
        this.overrides = Collections.unmodifiableList(validated);
        List<String> protectedList = new ArrayList<>(Arrays.asList(
                "openai.com", "chatgpt.com", "oaistatic.com",
                "oaiusercontent.com", "vendor-site.example"
        ));
        // validateDomain throws on bad input, so one malformed extra domain rejects the whole
        // policy.
        for (String domain : additionalProtected) {
            RouteCatalog.validateDomain(domain);
            protectedList.add(domain);
        }
        this.protectedDomains = Collections.unmodifiableList(protectedList);
    }

    public Decision decide(Mode mode, String hostname, String numericIp) {
        if (mode == null) return vpn(Reason.INVALID_INPUT);
        // FULL returns before the hostname is looked at, so even a malformed hostname gets
        // FULL_MODE rather than INVALID_INPUT.
        if (mode == Mode.FULL) return vpn(Reason.FULL_MODE);
        String host = null;
        if (hostname != null) {
            try {
                host = RouteCatalog.normalizeHost(hostname);
            } catch (IllegalArgumentException ignored) {
                return vpn(Reason.INVALID_INPUT);
            }
            for (String protectedDomain : protectedDomains) {
                // The leading dot keeps a look-alike from matching: "a.example.com" matches
                // "example.com", but "myexample.com" does not.
                if (host.equals(protectedDomain) ||
                        host.endsWith("." + protectedDomain)) {
                    return vpn(Reason.PROTECTED);
                }
            }
        }
        // The longest value wins, and on equal length an EXACT rule replaces a SUFFIX one but not
        // the other way round, so EXACT wins whichever is listed first.
        RouteCatalog.Rule selected = null;
        for (RouteCatalog.Rule rule : overrides) {
            if (!rule.matchesHost(host)) continue;
            if (selected == null || rule.value.length() > selected.value.length() ||
                    (rule.value.length() == selected.value.length() &&
                    rule.kind == RouteCatalog.Kind.EXACT)) {
                selected = rule;
            }
        }
        if (selected != null) {
            return new Decision(selected.route, Reason.LOCAL_OVERRIDE, selected.id);
        }
        // When hostname was null, host is still null here, so both hostname rule checks match
        // nothing and only the numeric-address lookup can decide.
        selected = catalog.domainRule(host);
        if (selected != null) {
            return new Decision(selected.route, Reason.CATALOG_DOMAIN, selected.id);
        }
        selected = catalog.ipRule(numericIp);
        if (selected != null) {
            return new Decision(selected.route, Reason.CATALOG_IP, selected.id);
        }
        return vpn(Reason.UNKNOWN);
    }

    private static Decision vpn(Reason reason) {
        return new Decision(RouteCatalog.Route.VPN, reason, null);
    }
}
