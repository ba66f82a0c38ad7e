/*
 * Validates a stored tunnel profile, routing policy, protected host list and two DNS-over-HTTPS
 * endpoints, then serializes them as bounded ASCII JSON bytes for a native layer. The output is
 * one of three forms: a full configuration, a policy-only update, or a credentials-only binding
 * for a local SOCKS listener. Each public entry point checks its arguments and normalizes hosts
 * and IP literals through canonicalIdentity and canonicalAddress. It then builds a PolicySnapshot
 * from the verified route catalog and writes fields in a fixed order into a BoundedJSON buffer.
 * Validation failures and runtime exceptions from the public methods surface as the same
 * message-only EncodingException. Byte and char arrays holding profile text, route rules or
 * credentials are zero-filled in finally blocks, and BoundedJSON zeroes its own buffer when it
 * grows and when cleared.
 */
package com.torsanex.app.transport.nativecore;

import com.torsanex.app.enrollment.RoutingCatalogVerifier;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.ProfileValidationException;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.routing.RoutingMode;
import com.torsanex.app.routing.RoutingSettings;
import com.torsanex.app.transport.naive.NaiveLocalSocksCredentials;
import com.torsanex.core.routing.RouteCatalog;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetAddresses;
import org.amnezia.awg.config.InetEndpoint;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.Peer;

public final class NativeConfigEncoder {
    /**
     * Thrown for every rejection with one fixed message and no cause, so callers learn only that
     * encoding failed, not which check tripped.
     */
    public static final class EncodingException extends Exception {
        private static final long serialVersionUID = 1L;

        private EncodingException() {
            super("native configuration rejected");
        }
    }

    /**
     * A DNS-over-HTTPS endpoint given as a URL plus the IP literal used to reach it. Both fields
     * are checked later by validateDoHEndpoint and then copied verbatim into the full
     * configuration's doh object.
     */
    public static final class DoHEndpoint {
        private final String url;
        private final String ip;

        public DoHEndpoint(final String url, final String ip) {
            this.url = Objects.requireNonNull(url, "url");
            this.ip = Objects.requireNonNull(ip, "ip");
        }
    }

    /**
     * Upper bound on the full configuration and policy-update JSON, enforced by BoundedJSON both
     * while writing and in finish.
     */
    public static final int MAX_CONFIG_BYTES = 384 * 1024;

    /**
     * Cap on the AmneziaWG userspace text after ASCII conversion, before JSON escaping lengthens
     * it.
     */
    private static final int MAX_UAPI_BYTES = 64 * 1024;
    private static final int MAX_DOH_URL_BYTES = 2048;
    /**
     * The MTU must fall within MIN_MTU..MAX_MTU inclusive; a profile with no MTU reads as 0 and is
     * rejected.
     */
    private static final int MAX_MTU = 9000;
    private static final int MIN_MTU = 1280;
    /**
     * A profile needs at least one and at most this many interface addresses.
     */
    private static final int MAX_LOCAL_ADDRESSES = 8;
    /**
     * Caps both the caller's automatic host list and the merged, deduplicated set that also holds
     * the two DoH hosts.
     */
    private static final int MAX_PROTECTED_HOSTS = 16;
    /**
     * Largest route expiry in epoch seconds that policySnapshot will emit; a later expiry makes
     * the catalog count as unusable.
     */
    private static final long MAX_EXPIRY = 4102444800L;

    /**
     * No instances; every entry point is static.
     */
    private NativeConfigEncoder() {
    }

    /**
     * Full configuration without a local SOCKS binding, the same as passing null credentials and
     * naiveOnly false.
     */
    public static byte[] encode(
            final StoredProfile profile,
            final RoutingSettings routingSettings,
            final RoutingCatalogVerifier.Verified verifiedCatalog,
            final long nowEpochSeconds,
            final Collection<String> protectedHosts,
            final DoHEndpoint vpnDoh,
            final DoHEndpoint directDoh
    ) throws EncodingException {
        return encode(profile, routingSettings, verifiedCatalog, nowEpochSeconds, protectedHosts,
                vpnDoh, directDoh, null);
    }

    /**
     * Full configuration with optional SOCKS credentials, with naiveOnly fixed to false.
     */
    public static byte[] encode(
            final StoredProfile profile,
            final RoutingSettings routingSettings,
            final RoutingCatalogVerifier.Verified verifiedCatalog,
            final long nowEpochSeconds,
            final Collection<String> protectedHosts,
            final DoHEndpoint vpnDoh,
            final DoHEndpoint directDoh,
            final NaiveLocalSocksCredentials naiveLocalSocks
    ) throws EncodingException {
        return encode(profile, routingSettings, verifiedCatalog, nowEpochSeconds, protectedHosts,
                vpnDoh, directDoh, naiveLocalSocks, false);
    }

    /**
     * Builds the complete native configuration. The profile is parsed and must have an MTU in
     * range, one to eight unique local addresses and exactly one peer with a public numeric
     * endpoint. Both DoH endpoints and the protected hosts are canonicalized, and the AWG
     * userspace text must hold exactly one endpoint line. The route policy comes from
     * policySnapshot, where a null catalog is allowed and yields full mode with empty rules.
     */
    public static byte[] encode(
            final StoredProfile profile,
            final RoutingSettings routingSettings,
            final RoutingCatalogVerifier.Verified verifiedCatalog,
            final long nowEpochSeconds,
            final Collection<String> protectedHosts,
            final DoHEndpoint vpnDoh,
            final DoHEndpoint directDoh,
            final NaiveLocalSocksCredentials naiveLocalSocks,
            final boolean naiveOnly
    ) throws EncodingException {
        // naiveOnly without credentials is rejected before any other argument is checked.
        if (naiveOnly && naiveLocalSocks == null) {
            throw rejected();
        }
        // nowEpochSeconds must lie in 0..999,999,999,999. verifiedCatalog may be null here, unlike
        // in encodePolicyUpdate.
        if (profile == null || routingSettings == null || vpnDoh == null || directDoh == null
                || protectedHosts == null || nowEpochSeconds < 0L || nowEpochSeconds > 999_999_999_999L) {
            throw rejected();
        }
        // The array returned here is zero-filled in the finally block whatever the outcome.
        final byte[] profileConfig = profile.getConfigBytes();
        byte[] userspace = null;
        byte[] routeRules = null;
        try {
            final Config config;
            final List<byte[]> localIpLiterals;
            final int mtu;
            // Parser errors, including runtime exceptions thrown by the parser, are folded into
            // the same rejection.
            try {
                config = ProfileImporter.parseAndValidate(profileConfig);
                // A missing MTU becomes 0 and fails the range check below.
                mtu = config.getInterface().getMtu().orElse(0);
                if (mtu < MIN_MTU || mtu > MAX_MTU) {
                    throw rejected();
                }
                localIpLiterals = localAddresses(config);
                validateNumericPeerEndpoint(config);
            } catch (final EncodingException | ProfileValidationException | RuntimeException exception) {
                throw rejected();
            }
            // Both DoH endpoints are validated before protectedIdentities, which adds their
            // canonical hosts to the protected set.
            final String vpnDohHost = validateDoHEndpoint(vpnDoh);
            final String directDohHost = validateDoHEndpoint(directDoh);
            final ProtectedIdentities protectedIdentities =
                    protectedIdentities(protectedHosts, vpnDohHost, directDohHost);
            // The userspace string is converted to strict ASCII of at most MAX_UAPI_BYTES. The
            // resulting array is zeroed in finally after it has been escaped into the JSON.
            userspace = strictAscii(config.toAwgUserspaceString(), MAX_UAPI_BYTES);
            validateUserspaceEndpoint(userspace);
            // requireCatalog is false, so a missing catalog degrades to full mode instead of
            // failing.
            final PolicySnapshot policy = policySnapshot(routingSettings, verifiedCatalog,
                    nowEpochSeconds, protectedIdentities, false);
            routeRules = policy.routeRules;
            // Only protectedIdentities.hosts is emitted; protected IP literals serve only the
            // direct-route conflict check inside policySnapshot.
            return encodeJSON(localIpLiterals, mtu, userspace, routeRules,
                    policy.expiresAt, policy.fullMode, protectedIdentities.hosts, vpnDoh, directDoh,
                    naiveLocalSocks, naiveOnly);
        } catch (final EncodingException | RuntimeException exception) {
            // Any rejection or runtime failure from these steps is rethrown as a fresh
            // EncodingException.
            throw rejected();
        } finally {
            // The returned JSON is an exact copy made by BoundedJSON.finish, so zeroing these
            // inputs afterwards leaves it intact.
            Arrays.fill(profileConfig, (byte) 0);
            if (userspace != null) {
                Arrays.fill(userspace, (byte) 0);
            }
            if (routeRules != null) {
                Arrays.fill(routeRules, (byte) 0);
            }
        }
    }

    /**
     * Builds a routing-only update carrying the catalog version as revision, the route rules,
     * their expiry and the full-mode flag. Unlike encode, a verified catalog is mandatory. The DoH
     * endpoints and protected hosts are validated only to build the protected set used for the
     * conflict check; they are not emitted.
     */
    public static byte[] encodePolicyUpdate(
            final RoutingSettings routingSettings,
            final RoutingCatalogVerifier.Verified verifiedCatalog,
            final long nowEpochSeconds,
            final Collection<String> protectedHosts,
            final DoHEndpoint vpnDoh,
            final DoHEndpoint directDoh
    ) throws EncodingException {
        if (routingSettings == null || verifiedCatalog == null || protectedHosts == null
                || vpnDoh == null || directDoh == null || nowEpochSeconds < 0L
                || nowEpochSeconds > 999_999_999_999L) {
            throw rejected();
        }
        byte[] routeRules = null;
        try {
            final String vpnDohHost = validateDoHEndpoint(vpnDoh);
            final String directDohHost = validateDoHEndpoint(directDoh);
            final ProtectedIdentities protectedIdentities =
                    protectedIdentities(protectedHosts, vpnDohHost, directDohHost);
            final PolicySnapshot policy = policySnapshot(routingSettings, verifiedCatalog,
                    nowEpochSeconds, protectedIdentities, true);
            routeRules = policy.routeRules;
            return encodePolicyUpdateJSON(policy.revision, routeRules, policy.expiresAt,
                    policy.fullMode);
        } catch (final EncodingException exception) {
            throw exception;
        } catch (final RuntimeException exception) {
            throw rejected();
        } finally {
            if (routeRules != null) {
                Arrays.fill(routeRules, (byte) 0);
            }
        }
    }

    /**
     * Serializes only the local SOCKS credentials as version, port, username and password within
     * 512 bytes. The port must be 1024–65535 and is checked before the secrets are read. The
     * username must be exactly 32 and the password exactly 64 lowercase hexadecimal characters.
     */
    public static byte[] encodeNaiveBinding(
            final NaiveLocalSocksCredentials credentials
    ) throws EncodingException {
        if (credentials == null) {
            throw rejected();
        }
        final BoundedJSON json = new BoundedJSON(512);
        char[] username = null;
        char[] password = null;
        byte[] usernameBytes = null;
        byte[] passwordBytes = null;
        try {
            final int port = credentials.port();
            if (port < 1024 || port > 65535) {
                throw rejected();
            }
            // These char arrays are zero-filled in finally, together with their byte forms and the
            // JSON buffer.
            username = credentials.copyUsername();
            password = credentials.copyPassword();
            usernameBytes = strictNaiveCredential(username, 32);
            passwordBytes = strictNaiveCredential(password, 64);
            json.ascii("{\"version\":1,\"port\":");
            json.ascii(Integer.toString(port));
            json.ascii(",\"username\":");
            json.string(usernameBytes);
            json.ascii(",\"password\":");
            json.string(passwordBytes);
            json.ascii("}");
            // finish returns a trimmed copy, so clearing the buffer in finally leaves the result
            // intact.
            return json.finish();
        } catch (final EncodingException exception) {
            throw exception;
        } catch (final RuntimeException exception) {
            throw rejected();
        } finally {
            if (username != null) {
                Arrays.fill(username, '\0');
            }
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            if (usernameBytes != null) {
                Arrays.fill(usernameBytes, (byte) 0);
            }
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte) 0);
            }
            json.clear();
        }
    }

    /**
     * Turns the verified catalog into the rules to ship. The catalog is usable only if it is valid
     * at nowEpochSeconds and no protected IP literal is routed DIRECT by it. An unusable catalog
     * yields empty rules, expiry 1 and full mode, yet still reports its version as revision.
     */
    private static PolicySnapshot policySnapshot(
            final RoutingSettings routingSettings,
            final RoutingCatalogVerifier.Verified verifiedCatalog,
            final long nowEpochSeconds,
            final ProtectedIdentities protectedIdentities,
            final boolean requireCatalog
    ) throws EncodingException {
        // With no catalog, encode gets revision 0, empty rules, expiry 1 and full mode;
        // encodePolicyUpdate rejects instead.
        if (verifiedCatalog == null) {
            if (requireCatalog) {
                throw rejected();
            }
            return new PolicySnapshot(0L, new byte[0], 1L, true);
        }
        // The version must be 1..999,999,999,999 even when the catalog is about to be discarded as
        // unusable.
        if (verifiedCatalog.version < 1L || verifiedCatalog.version > 999_999_999_999L) {
            throw rejected();
        }
        boolean usable = verifiedCatalog.usableAt(nowEpochSeconds);
        // A protected address that the catalog routes DIRECT makes the catalog unusable rather
        // than rejecting the call.
        if (usable
                && protectedIdentities.hasDirectIPConflict(verifiedCatalog.catalog)) {
            usable = false;
        }
        // Defaults to 1, which is the value emitted whenever the catalog ends up unusable.
        long expiresAt = 1L;
        if (usable) {
            try {
                // Rules stay in force for up to seven days past the catalog's own expiry.
                expiresAt = Math.addExact(verifiedCatalog.expiresAt, 604800L);
            } catch (final ArithmeticException exception) {
                // On overflow expiresAt keeps its default of 1, so the range check below passes
                // and only usable changes.
                usable = false;
            }
            // Example: a catalog expiring at 1,000,000 gives 1,604,800, which is kept only if it
            // lies in 1..MAX_EXPIRY.
            if (expiresAt < 1L || expiresAt > MAX_EXPIRY) {
                usable = false;
                expiresAt = 1L;
            }
        }
        // Rules larger than RouteCatalog.MAX_BYTES are zeroed and rejected, not truncated.
        final byte[] routeRules = usable ? verifiedCatalog.catalog.getSerialized() : new byte[0];
        if (routeRules.length > RouteCatalog.MAX_BYTES) {
            Arrays.fill(routeRules, (byte) 0);
            throw rejected();
        }
        // fullMode is true when the user chose FULL routing or when the catalog turned out
        // unusable.
        return new PolicySnapshot(
                verifiedCatalog.version,
                routeRules,
                expiresAt,
                routingSettings.getMode() == RoutingMode.FULL || !usable
        );
    }

    /**
     * Returns the canonical ASCII text of each interface address in profile order. The prefix
     * length is ignored, so two entries with the same address but different prefixes count as
     * duplicates and are rejected.
     */
    private static List<byte[]> localAddresses(final Config config) throws EncodingException {
        if (config.getInterface().getAddresses().isEmpty()
                || config.getInterface().getAddresses().size() > MAX_LOCAL_ADDRESSES) {
            throw rejected();
        }
        final List<byte[]> addresses = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (final InetNetwork network : config.getInterface().getAddresses()) {
            final byte[] ascii = ascii(canonicalAddress(network.getAddress().getAddress()));
            if (!seen.add(new String(ascii, StandardCharsets.US_ASCII))) {
                throw rejected();
            }
            addresses.add(ascii);
        }
        return addresses;
    }

    /**
     * Requires exactly one peer with an endpoint whose port is 1..65535. The host must parse as an
     * address, its text must equal the canonical form and the address must be public. Example:
     * 2a00:0:0:0:0:0:0:1 parses but canonicalizes to 2a00::1, so it is rejected.
     */
    private static void validateNumericPeerEndpoint(final Config config) throws EncodingException {
        if (config.getPeers().size() != 1
                || !config.getPeers().get(0).getEndpoint().isPresent()) {
            throw rejected();
        }
        final InetEndpoint endpoint = config.getPeers().get(0).getEndpoint().get();
        if (endpoint.getPort() < 1 || endpoint.getPort() > 65535) {
            throw rejected();
        }
        final InetAddress address;
        try {
            address = InetAddresses.parse(endpoint.getHost());
        } catch (final Exception exception) {
            throw rejected();
        }
        final String canonical = canonicalAddress(address.getAddress());
        if (!canonical.equals(endpoint.getHost()) || !isPublicAddress(address.getAddress())) {
            throw rejected();
        }
    }

    private static void validateUserspaceEndpoint(final byte[] value) throws EncodingException {
        int count = 0;
        final byte[] needle = "endpoint=".getBytes(StandardCharsets.US_ASCII);
        // Text shorter than the needle runs no iterations and ends with count 0, which is
        // rejected.
        for (int index = 0; index <= value.length - needle.length; ++index) {
            if (index == 0 || value[index - 1] == '\n') {
                boolean match = true;
                for (int character = 0; character < needle.length; ++character) {
                    match &= value[index + character] == needle[character];
                }
                if (match) {
                    ++count;
                }
            }
        }
        if (count != 1 || value.length == 0 || value[value.length - 1] != '\n') {
            throw rejected();
        }
    }

    /**
     * Checks the URL and IP of one DoH endpoint and returns the canonical identity of its host.
     * The URL must be ASCII of 1..2048 bytes and use https with no user info, explicit port, query
     * or fragment, and a raw path of exactly /dns-query. The host must already be in lowercase
     * ASCII form, and the IP must be a public literal written canonically.
     */
    private static String validateDoHEndpoint(final DoHEndpoint endpoint) throws EncodingException {
        final byte[] ascii = strictAscii(endpoint.url, MAX_DOH_URL_BYTES);
        // The ASCII bytes serve only as a length and character check, so they are discarded at
        // once.
        Arrays.fill(ascii, (byte) 0);
        final URI uri;
        try {
            uri = URI.create(endpoint.url);
        } catch (final IllegalArgumentException exception) {
            throw rejected();
        }
        final String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || host.isEmpty()
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || !"/dns-query".equals(uri.getRawPath())) {
            throw rejected();
        }
        final String canonicalHost;
        try {
            canonicalHost = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (final IllegalArgumentException exception) {
            throw rejected();
        }
        // Comparing with the original rejects any host that IDN conversion or lowercasing would
        // change; for example Dns.Test becomes dns.test and fails.
        if (!canonicalHost.equals(host)) {
            throw rejected();
        }
        final InetAddress address;
        try {
            address = InetAddresses.parse(endpoint.ip);
        } catch (final Exception exception) {
            throw rejected();
        }
        if (!canonicalAddress(address.getAddress()).equals(endpoint.ip)
                || !isPublicAddress(address.getAddress())) {
            throw rejected();
        }
        // An IP literal host is re-checked as a public canonical address; a name goes through
        // canonicalHost.
        return canonicalIdentity(canonicalHost);
    }

    /**
     * Merges the caller's hosts with the two DoH hosts into sorted, deduplicated sets of names and
     * IP literals. The input list is capped at MAX_PROTECTED_HOSTS before merging, and the merged
     * total is capped again after. So 16 inputs plus two new DoH hosts fail, while 16 inputs that
     * already include both DoH hosts pass.
     */
    private static ProtectedIdentities protectedIdentities(
            final Collection<String> automaticHosts,
            final String vpnDohHost,
            final String directDohHost
    ) throws EncodingException {
        if (automaticHosts.size() > MAX_PROTECTED_HOSTS) {
            throw rejected();
        }
        final TreeSet<String> hosts = new TreeSet<>();
        final TreeSet<String> addresses = new TreeSet<>();
        for (final String value : automaticHosts) {
            // A single null entry rejects the whole list.
            if (value == null) {
                throw rejected();
            }
            addProtectedIdentity(value, hosts, addresses);
        }
        addProtectedIdentity(vpnDohHost, hosts, addresses);
        addProtectedIdentity(directDohHost, hosts, addresses);
        if (hosts.size() + addresses.size() > MAX_PROTECTED_HOSTS) {
            throw rejected();
        }
        // TreeSet ordering makes the emitted host list sorted by string order, whatever the input
        // order.
        return new ProtectedIdentities(new ArrayList<>(hosts), new ArrayList<>(addresses));
    }

    /**
     * Canonicalizes first, then files the result as an address if it parses as an IP literal and
     * as a host name otherwise.
     */
    private static void addProtectedIdentity(
            final String candidate,
            final Set<String> hosts,
            final Set<String> addresses
    ) throws EncodingException {
        final String canonical = canonicalIdentity(candidate);
        try {
            InetAddresses.parse(canonical);
            addresses.add(canonical);
        } catch (final Exception exception) {
            hosts.add(canonical);
        }
    }

    /**
     * Accepts either a canonical public IP literal, returned as is, or a host name validated by
     * canonicalHost when parsing as an address fails.
     */
    private static String canonicalIdentity(final String value) throws EncodingException {
        final InetAddress address;
        try {
            address = InetAddresses.parse(value);
        } catch (final Exception exception) {
            return canonicalHost(value);
        }
        final String canonical = canonicalAddress(address.getAddress());
        if (!canonical.equals(value) || !isPublicAddress(address.getAddress())) {
            throw rejected();
        }
        return canonical;
    }

    /**
     * Validates a DNS name that must already be canonical and returns it unchanged. It must be
     * 1..253 ASCII characters with no surrounding whitespace or trailing dot, and not an IP
     * literal. IDN conversion and lowercasing must leave it unchanged. It needs at least two
     * labels unless it is one of the three listed single-label names. Labels are 1..63 characters
     * from a–z, 0–9 and hyphen, with no hyphen at either end, and the name may not be digits
     * alone.
     */
    private static String canonicalHost(final String host) throws EncodingException {
        if (host.isEmpty() || host.length() > 253 || !host.trim().equals(host)
                || host.endsWith(".")) {
            throw rejected();
        }
        final byte[] ascii = strictAscii(host, 253);
        Arrays.fill(ascii, (byte) 0);
        // The throw inside the try is caught by the first catch and rethrown, so a string that
        // parses as an IP literal is rejected. Any exception from the parse itself means it is not
        // a literal, and validation continues.
        try {
            InetAddresses.parse(host);
            throw rejected();
        } catch (final EncodingException exception) {
            throw exception;
        } catch (final Exception literalIsInvalid) {
        }
        final String canonical;
        try {
            canonical = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (final IllegalArgumentException exception) {
            throw rejected();
        }
        if (!canonical.equals(host)) {
            throw rejected();
        }
        // The -1 limit keeps empty labels, so a name like a..b yields an empty label that is
        // rejected below.
        final String[] labels = canonical.split("\\.", -1);
        if (labels.length < 2 && !canonical.equals("ru") && !canonical.equals("su")
                && !canonical.equals("xn--p1ai")) {
            throw rejected();
        }
        boolean allNumeric = true;
        for (final String label : labels) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-")
                    || label.endsWith("-")) {
                throw rejected();
            }
            for (int index = 0; index < label.length(); ++index) {
                final char value = label.charAt(index);
                final boolean numeric = value >= '0' && value <= '9';
                final boolean lowercase = value >= 'a' && value <= 'z';
                if (!numeric && !lowercase && value != '-') {
                    throw rejected();
                }
                allNumeric &= numeric;
            }
            // An xn-- label must decode to different Unicode text that encodes back to exactly the
            // same label; otherwise it is rejected.
            if (label.startsWith("xn--")) {
                try {
                    final String unicode = IDN.toUnicode(label);
                    if (unicode.equals(label) || !IDN.toASCII(unicode, IDN.USE_STD3_ASCII_RULES)
                            .equals(label)) {
                        throw rejected();
                    }
                } catch (final IllegalArgumentException exception) {
                    throw rejected();
                }
            }
        }
        // allNumeric spans every character of every label, so 1.2.3.4.5 is rejected while 1.2.3.a
        // passes this check.
        if (allNumeric) {
            throw rejected();
        }
        return canonical;
    }

    /**
     * Writes the full configuration JSON in a fixed field order. The fields are version,
     * local_ips, mtu, awg_uapi, route_rules, an always-empty route_overrides, protected_hosts,
     * naive_only, naive_socks, route_expires_unix_seconds, full_mode and the vpn and direct DoH
     * objects. Byte fields go through BoundedJSON.string, so newlines in the userspace text become
     * escapes, while any other control or non-ASCII byte rejects the whole output.
     */
    private static byte[] encodeJSON(
            final List<byte[]> localIpLiterals,
            final int mtu,
            final byte[] userspace,
            final byte[] routeRules,
            final long routeExpiresAt,
            final boolean fullMode,
            final List<String> protectedHosts,
            final DoHEndpoint vpnDoh,
            final DoHEndpoint directDoh,
            final NaiveLocalSocksCredentials naiveLocalSocks,
            final boolean naiveOnly
    ) throws EncodingException {
        final BoundedJSON json = new BoundedJSON(MAX_CONFIG_BYTES);
        try {
            json.ascii("{\"version\":1,\"local_ips\":[");
            for (int index = 0; index < localIpLiterals.size(); ++index) {
                if (index != 0) {
                    json.ascii(",");
                }
                json.string(localIpLiterals.get(index));
            }
            json.ascii("],\"mtu\":");
            json.ascii(Integer.toString(mtu));
            json.ascii(",\"awg_uapi\":");
            json.string(userspace);
            json.ascii(",\"route_rules\":");
            json.string(routeRules);
            json.ascii(",\"route_overrides\":\"\",\"protected_hosts\":[");
            for (int index = 0; index < protectedHosts.size(); ++index) {
                if (index != 0) {
                    json.ascii(",");
                }
                // Host names were already checked as ASCII by canonicalHost, so this plain
                // conversion loses no characters.
                json.string(ascii(protectedHosts.get(index)));
            }
            json.ascii("]");
            json.ascii(",\"naive_only\":");
            json.ascii(naiveOnly ? "true" : "false");
            // Writes naive_socks as null when no credentials were given.
            encodeNaiveSOCKS(json, naiveLocalSocks);
            json.ascii(",\"route_expires_unix_seconds\":");
            json.ascii(Long.toString(routeExpiresAt));
            json.ascii(",\"full_mode\":");
            json.ascii(fullMode ? "true" : "false");
            json.ascii(",\"doh\":{\"vpn\":{\"url\":");
            // URLs and IPs are emitted as supplied; validateDoHEndpoint already required them to
            // be ASCII, and the IP to be canonical.
            json.string(ascii(vpnDoh.url));
            json.ascii(",\"ip\":");
            json.string(ascii(vpnDoh.ip));
            json.ascii("},\"direct\":{\"url\":");
            json.string(ascii(directDoh.url));
            json.ascii(",\"ip\":");
            json.string(ascii(directDoh.ip));
            json.ascii("}}}");
            return json.finish();
        } finally {
            json.clear();
        }
    }

    /**
     * Appends the naive_socks field as null or as an object with port, username and password. It
     * applies the same length, hex and port rules as encodeNaiveBinding, but converts the
     * credentials before checking the port. The local char and byte arrays are zero-filled in
     * finally.
     */
    private static void encodeNaiveSOCKS(
            final BoundedJSON json,
            final NaiveLocalSocksCredentials credentials
    ) throws EncodingException {
        json.ascii(",\"naive_socks\":");
        if (credentials == null) {
            json.ascii("null");
            return;
        }
        char[] username = null;
        char[] password = null;
        byte[] usernameBytes = null;
        byte[] passwordBytes = null;
        try {
            username = credentials.copyUsername();
            password = credentials.copyPassword();
            usernameBytes = strictNaiveCredential(username, 32);
            passwordBytes = strictNaiveCredential(password, 64);
            final int port = credentials.port();
            if (port < 1024 || port > 65535) {
                throw rejected();
            }
            json.ascii("{\"port\":");
            json.ascii(Integer.toString(port));
            json.ascii(",\"username\":");
            json.string(usernameBytes);
            json.ascii(",\"password\":");
            json.string(passwordBytes);
            json.ascii("}");
        } catch (final EncodingException exception) {
            throw exception;
        } catch (final RuntimeException exception) {
            throw rejected();
        } finally {
            if (username != null) {
                Arrays.fill(username, '\0');
            }
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            if (usernameBytes != null) {
                Arrays.fill(usernameBytes, (byte) 0);
            }
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte) 0);
            }
        }
    }

    /**
     * Converts a credential to bytes only if it is non-null with exactly expectedCharacters
     * characters, each 0–9 or a–f; uppercase hex is rejected. On a bad character the partly filled
     * byte array is zeroed before throwing.
     */
    private static byte[] strictNaiveCredential(
            final char[] value,
            final int expectedCharacters
    ) throws EncodingException {
        if (value == null || value.length != expectedCharacters) {
            throw rejected();
        }
        final byte[] bytes = new byte[value.length];
        for (int index = 0; index < value.length; ++index) {
            final char character = value[index];
            final boolean numeric = character >= '0' && character <= '9';
            final boolean lowerHex = character >= 'a' && character <= 'f';
            if (!numeric && !lowerHex) {
                Arrays.fill(bytes, (byte) 0);
                throw rejected();
            }
            bytes[index] = (byte) character;
        }
        return bytes;
    }

    /**
     * Writes the policy update JSON: version, revision, route_rules, an empty route_overrides, the
     * expiry and full_mode. The closing brace is part of the last literal.
     */
    private static byte[] encodePolicyUpdateJSON(
            final long revision,
            final byte[] routeRules,
            final long routeExpiresAt,
            final boolean fullMode
    ) throws EncodingException {
        final BoundedJSON json = new BoundedJSON(MAX_CONFIG_BYTES);
        try {
            json.ascii("{\"version\":1,\"revision\":");
            json.ascii(Long.toString(revision));
            json.ascii(",\"route_rules\":");
            json.string(routeRules);
            json.ascii(",\"route_overrides\":\"\",\"route_expires_unix_seconds\":");
            json.ascii(Long.toString(routeExpiresAt));
            json.ascii(",\"full_mode\":");
            json.ascii(fullMode ? "true}" : "false}");
            return json.finish();
        } finally {
            json.clear();
        }
    }

    /**
     * Returns the US-ASCII bytes of value if they are 1..maxBytes long and decode back to the same
     * string. getBytes replaces unmappable characters, so any non-ASCII character makes the round
     * trip differ.
     */
    private static byte[] strictAscii(final String value, final int maxBytes) throws EncodingException {
        final byte[] ascii = ascii(value);
        if (ascii.length == 0 || ascii.length > maxBytes
                || !value.equals(new String(ascii, StandardCharsets.US_ASCII))) {
            Arrays.fill(ascii, (byte) 0);
            throw rejected();
        }
        return ascii;
    }

    /**
     * Non-strict conversion, used where the text was validated earlier; unmappable characters
     * would be replaced without error.
     */
    private static byte[] ascii(final String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Formats 4-byte addresses as dotted decimal and 16-byte addresses as lowercase hex groups
     * without leading zeros; other lengths reject. The longest run of at least two zero groups
     * becomes ::, and the first run wins a tie. Example: groups 2001,db8,0,0,1,0,0,1 give
     * 2001:db8::1:0:0:1, and all zeros give ::.
     */
    private static String canonicalAddress(final byte[] address) throws EncodingException {
        if (address.length == 4) {
            return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "."
                    + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
        }
        if (address.length != 16) {
            throw rejected();
        }
        final int[] hextets = new int[8];
        for (int index = 0; index < hextets.length; ++index) {
            hextets[index] = ((address[index * 2] & 0xFF) << 8) | (address[index * 2 + 1] & 0xFF);
        }
        int bestStart = -1;
        int bestLength = 0;
        for (int index = 0; index < hextets.length; ) {
            if (hextets[index] != 0) {
                ++index;
                continue;
            }
            final int start = index;
            while (index < hextets.length && hextets[index] == 0) {
                ++index;
            }
            // Strict > keeps the earliest of equal-length runs, and a lone zero group is never
            // compressed.
            if (index - start > bestLength && index - start >= 2) {
                bestStart = start;
                bestLength = index - start;
            }
        }
        final StringBuilder builder = new StringBuilder(39);
        for (int index = 0; index < hextets.length; ) {
            if (index == bestStart) {
                builder.append("::");
                index += bestLength;
                continue;
            }
            // A colon goes only between groups, never at the start or right after the :: marker.
            if (builder.length() != 0 && builder.charAt(builder.length() - 1) != ':') {
                builder.append(':');
            }
            builder.append(Integer.toHexString(hextets[index++]));
        }
        return builder.toString();
    }

    /**
     * Returns false for any length other than 4 or 16, and for 4-byte addresses in the listed
     * ranges. These include 0/8, 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12, 192.168/16,
     * 198.18/15, several /24 blocks, and everything from 224 upward.
     */
    private static boolean isPublicAddress(final byte[] address) {
        if (address.length == 4) {
            final int first = address[0] & 0xFF;
            final int second = address[1] & 0xFF;
            final int third = address[2] & 0xFF;
            return first != 0
                    && first != 10
                    && first != 127
                    && first < 224
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 169 && second == 254)
                    && !(first == 172 && second >= 16 && second <= 31)
                    && !(first == 192 && second == 0 && (third == 0 || third == 2))
                    && !(first == 192 && second == 168)
                    && !(first == 198 && (second == 18 || second == 19))
                    && !(first == 198 && second == 51 && third == 100)
                    && !(first == 203 && second == 0 && third == 113);
        }
        if (address.length != 16) {
            return false;
        }
        // IPv6 rejections cover the first 96 bits zero, ::ffff:0:0/96, 64:ff9b::/96,
        // 64:ff9b:1::/48, 100::/64, 2001::/32, 2001:db8::/32, 2002::/16, fc00::/7, fe80::/10 and
        // ff00::/8.
        final int first = address[0] & 0xFF;
        final int second = address[1] & 0xFF;
        return !allZero(address, 0, 12)
                && !(allZero(address, 0, 10) && (address[10] & 0xFF) == 0xFF
                && (address[11] & 0xFF) == 0xFF)
                && !(first == 0x00 && second == 0x64 && (address[2] & 0xFF) == 0xFF
                && (address[3] & 0xFF) == 0x9B && allZero(address, 4, 12))
                && !(first == 0x00 && second == 0x64 && (address[2] & 0xFF) == 0xFF
                && (address[3] & 0xFF) == 0x9B && (address[4] & 0xFF) == 0x00
                && (address[5] & 0xFF) == 0x01)
                && !(first == 0x01 && allZero(address, 1, 8))
                && !(first == 0x20 && second == 0x01 && address[2] == 0x00 && address[3] == 0x00)
                && !(first == 0x20 && second == 0x01 && (address[2] & 0xFF) == 0x0D
                && (address[3] & 0xFF) == 0xB8)
                && !(first == 0x20 && second == 0x02)
                && (first & 0xFE) != 0xFC
                && !(first == 0xFE && (second & 0xC0) == 0x80)
                && first != 0xFF;
    }

    /**
     * True when the bytes from start inclusive to end exclusive are all zero.
     */
    private static boolean allZero(final byte[] address, final int start, final int end) {
        for (int index = start; index < end; ++index) {
            if (address[index] != 0) {
                return false;
            }
        }
        return true;
    }

    private static EncodingException rejected() {
        return new EncodingException();
    }

    /**
     * Canonical protected names and IP literals, each list sorted and without duplicates.
     */
    private static final class ProtectedIdentities {
        private final List<String> hosts;
        private final List<String> addresses;

        private ProtectedIdentities(
                final List<String> hosts,
                final List<String> addresses
        ) {
            this.hosts = hosts;
            this.addresses = addresses;
        }

        /**
         * True when the catalog has an IP rule that routes any protected address DIRECT;
         * policySnapshot then treats the catalog as unusable.
         */
        private boolean hasDirectIPConflict(final RouteCatalog catalog) {
            for (final String address : addresses) {
                final RouteCatalog.Rule rule = catalog.ipRule(address);
                if (rule != null && rule.route == RouteCatalog.Route.DIRECT) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Result of policySnapshot; the caller zero-fills routeRules once it has been written.
     */
    private static final class PolicySnapshot {
        private final long revision;
        private final byte[] routeRules;
        private final long expiresAt;
        private final boolean fullMode;

        private PolicySnapshot(
                final long revision,
                final byte[] routeRules,
                final long expiresAt,
                final boolean fullMode
        ) {
            this.revision = revision;
            this.routeRules = routeRules;
            this.expiresAt = expiresAt;
            this.fullMode = fullMode;
        }
    }

    /**
     * Growable byte buffer for JSON output that refuses to exceed maximum bytes. It starts at 4096
     * bytes whatever the maximum, so the cap comes from the size check in ensureCapacity, not from
     * the array length.
     */
    private static final class BoundedJSON {
        private final int maximum;
        private byte[] buffer = new byte[4096];
        private int size;

        private BoundedJSON(final int maximum) {
            this.maximum = maximum;
        }

        private void ascii(final String value) throws EncodingException {
            final byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
            write(ascii, 0, ascii.length);
        }

        /**
         * Writes value as a quoted JSON string. Quote, backslash, backspace, form feed, newline,
         * carriage return and tab are escaped; every other byte must be printable ASCII 0x20–0x7E,
         * or the output is rejected.
         */
        private void string(final byte[] value) throws EncodingException {
            one('"');
            for (final byte rawByte : value) {
                final int byteValue = rawByte & 0xFF;
                switch (byteValue) {
                    case '"':
                        ascii("\\\"");
                        break;
                    case '\\':
                        ascii("\\\\");
                        break;
                    case '\b':
                        ascii("\\b");
                        break;
                    case '\f':
                        ascii("\\f");
                        break;
                    case '\n':
                        ascii("\\n");
                        break;
                    case '\r':
                        ascii("\\r");
                        break;
                    case '\t':
                        ascii("\\t");
                        break;
                    default:
                        if (byteValue < 0x20 || byteValue > 0x7E) {
                            throw rejected();
                        }
                        one(byteValue);
                        break;
                }
            }
            one('"');
        }

        private void one(final int value) throws EncodingException {
            ensureCapacity(1);
            buffer[size++] = (byte) value;
        }

        private void write(final byte[] source, final int offset, final int count)
                throws EncodingException {
            // The bounds check compares offset with length minus count, so it cannot overflow.
            if (offset < 0 || count < 0 || offset > source.length - count) {
                throw rejected();
            }
            ensureCapacity(count);
            System.arraycopy(source, offset, buffer, size, count);
            size += count;
        }

        /**
         * Rejects an empty buffer and returns an exact-length copy, so a later clear does not
         * affect the result.
         */
        private byte[] finish() throws EncodingException {
            if (size == 0 || size > maximum) {
                throw rejected();
            }
            return Arrays.copyOf(buffer, size);
        }

        /**
         * Checks size plus additional against maximum without overflow, then grows to the larger
         * of the requirement and double the current length, capped at maximum. Example: at size
         * 4000 with a 4096 array, adding 200 needs 4200 and grows to 8192, or to maximum if that
         * is smaller. The old array is zeroed after copying.
         */
        private void ensureCapacity(final int additional) throws EncodingException {
            if (additional < 0 || size > maximum - additional) {
                throw rejected();
            }
            final int required = size + additional;
            if (required <= buffer.length) {
                return;
            }
            final int next = Math.min(maximum, Math.max(required, buffer.length * 2));
            final byte[] previous = buffer;
            buffer = Arrays.copyOf(previous, next);
            Arrays.fill(previous, (byte) 0);
        }

        /**
         * Zero-fills the whole backing array, not just the used part, and resets size.
         */
        private void clear() {
            Arrays.fill(buffer, (byte) 0);
            size = 0;
        }
    }
}
