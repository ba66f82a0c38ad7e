/*
 * Remembers, per network identifier, which endpoints have been failing and which NAIVE_HTTPS
 * endpoint last worked, and uses that to choose the next endpoint to try. Callers pass the
 * candidate list to select, then feed the outcome back through reportFailure or reportSuccess. Two
 * consecutive failures put an endpoint into a one-minute cooldown, and select skips it during that
 * time. All per-network state sits in one map guarded by the instance lock, and endpoints are
 * matched across calls by id, canonical IP and protocol rather than by object identity.
 */
package com.torsanex.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Per-network route memory and failure backoff policy. */
public final class RoutePolicy {
    public enum Protocol { AWG31, NAIVE_HTTPS }

    /**
     * Construction rejects any ip that is not a literal IPv4 or IPv6 address, so canonicalIp can
     * later parse it.
     */
    public static final class Endpoint {
        private final String id;
        private final String ip;
        private final Protocol protocol;
        private final boolean supported;

        public Endpoint(String id, String ip, Protocol protocol, boolean supported) {
            this.id = requireIdentifier(id, "id");
            this.ip = requireIdentifier(ip, "ip");
            if (!isLiteralIp(this.ip)) {
                throw new IllegalArgumentException("ip must be a literal IPv4 or IPv6 address");
            }
            this.protocol = Objects.requireNonNull(protocol, "protocol");
            this.supported = supported;
        }

        public String getId() { return id; }
        public String getIp() { return ip; }
        public Protocol getProtocol() { return protocol; }
        public boolean isSupported() { return supported; }

        /**
         * Equality uses the raw ip string and the supported flag, unlike RouteKey, so two
         * endpoints can differ here yet share one route state.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Endpoint)) return false;
            final Endpoint that = (Endpoint) other;
            return supported == that.supported
                    && id.equals(that.id)
                    && ip.equals(that.ip)
                    && protocol == that.protocol;
        }

        @Override
        public int hashCode() { return Objects.hash(id, ip, protocol, supported); }
    }

    /**
     * Number of consecutive failures that starts a cooldown.
     */
    public static final int FAILURE_THRESHOLD = 2;
    public static final long COOLDOWN_MILLIS = 60_000L;

    /**
     * Keyed by network identifier; select and both report methods create entries lazily, and only
     * reset removes them.
     */
    private final Map<String, NetworkState> networks = new HashMap<>();

    public synchronized Optional<Endpoint> select(List<Endpoint> endpoints, String networkId, long nowMillis) {
        final String networkKey = requireIdentifier(networkId, "networkId");
        validateEndpoints(endpoints);
        final NetworkState state = networks.computeIfAbsent(networkKey, ignored -> new NetworkState());

        // A remembered working NAIVE_HTTPS route takes priority over every AWG31 endpoint while it
        // is in the list, supported and not cooling down. If it is listed but ineligible, the
        // memory is dropped. A route simply absent from this list is kept for later calls.
        if (state.workingNaiveHttps != null) {
            final Endpoint cached = findEndpoint(endpoints, state.workingNaiveHttps);
            if (cached != null && cached.isSupported()
                    && cached.getProtocol() == Protocol.NAIVE_HTTPS) {
                if (isEligible(cached, state, nowMillis)) {
                    return Optional.of(cached);
                }
                state.workingNaiveHttps = null;
            } else if (cached != null && !cached.isSupported()) {
                state.workingNaiveHttps = null;
            }
        }

        // Otherwise AWG31 is preferred: the first eligible AWG31 endpoint in list order wins, and
        // NAIVE_HTTPS is tried only when none qualifies. An empty list yields an empty Optional.
        final Endpoint selected = firstEligible(endpoints, Protocol.AWG31, state, nowMillis);
        if (selected != null) {
            return Optional.of(selected);
        }
        return Optional.ofNullable(
                firstEligible(endpoints, Protocol.NAIVE_HTTPS, state, nowMillis)
        );
    }

    public synchronized void reportFailure(Endpoint endpoint, String networkId, long nowMillis) {
        final Endpoint checkedEndpoint = requireEndpoint(endpoint);
        final String networkKey = requireIdentifier(networkId, "networkId");
        final NetworkState state = networks.computeIfAbsent(networkKey, ignored -> new NetworkState());
        final EndpointState endpointState = state.stateFor(checkedEndpoint);
        // Failures during an active cooldown are ignored. Once the minute has passed, the counter
        // restarts from zero before this failure is counted.
        if (endpointState.coolingDown) {
            if (!cooldownExpired(endpointState.cooldownStartedAt, nowMillis)) {
                return;
            }
            endpointState.clearCooldown();
        }

        // The count is capped at the threshold. The first failure gives 1. The second gives 2,
        // starts the cooldown at nowMillis, and forgets this endpoint if it is the remembered
        // NAIVE_HTTPS route.
        endpointState.failures = Math.min(FAILURE_THRESHOLD, endpointState.failures + 1);
        if (endpointState.failures >= FAILURE_THRESHOLD) {
            endpointState.coolingDown = true;
            endpointState.cooldownStartedAt = nowMillis;
            final RouteKey failedKey = new RouteKey(checkedEndpoint);
            if (checkedEndpoint.getProtocol() == Protocol.NAIVE_HTTPS
                    && failedKey.equals(state.workingNaiveHttps)) {
                state.workingNaiveHttps = null;
            }
        }
    }

    public synchronized void reportSuccess(Endpoint endpoint, String networkId, long nowMillis) {
        final Endpoint checkedEndpoint = requireEndpoint(endpoint);
        final String networkKey = requireIdentifier(networkId, "networkId");
        final NetworkState state = networks.computeIfAbsent(networkKey, ignored -> new NetworkState());
        final EndpointState endpointState = state.stateFor(checkedEndpoint);
        // A single success wipes the failure count and any cooldown; only a supported NAIVE_HTTPS
        // endpoint becomes the remembered working route.
        endpointState.failures = 0;
        endpointState.clearCooldown();
        if (checkedEndpoint.isSupported() && checkedEndpoint.getProtocol() == Protocol.NAIVE_HTTPS) {
            state.workingNaiveHttps = new RouteKey(checkedEndpoint);
        }
    }

    public synchronized void reset() { networks.clear(); }

    public synchronized void reset(String networkId) {
        networks.remove(requireIdentifier(networkId, "networkId"));
    }

    private static Endpoint requireEndpoint(Endpoint endpoint) {
        return Objects.requireNonNull(endpoint, "endpoint");
    }

    private static Endpoint firstEligible(List<Endpoint> endpoints, Protocol protocol, NetworkState state, long nowMillis) {
        for (Endpoint endpoint : endpoints) {
            if (endpoint.getProtocol() == protocol && isEligible(endpoint, state, nowMillis)) {
                return endpoint;
            }
        }
        return null;
    }

    private static Endpoint findEndpoint(List<Endpoint> endpoints, RouteKey key) {
        for (Endpoint endpoint : endpoints) {
            if (key.equals(new RouteKey(endpoint))) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Besides answering, this clears an expired cooldown and creates a state entry for an endpoint
     * not seen before, so select also changes stored state.
     */
    private static boolean isEligible(Endpoint endpoint, NetworkState state, long nowMillis) {
        if (!endpoint.isSupported()) {
            return false;
        }
        final EndpointState endpointState = state.stateFor(endpoint);
        if (endpointState.coolingDown) {
            if (!cooldownExpired(endpointState.cooldownStartedAt, nowMillis)) {
                return false;
            }
            endpointState.clearCooldown();
        }
        return true;
    }

    private static void validateEndpoints(List<Endpoint> endpoints) {
        if (endpoints == null) {
            throw new IllegalArgumentException("endpoints must not be null");
        }
        final Map<String, Protocol> protocolByIp = new HashMap<>();
        for (Endpoint endpoint : endpoints) {
            requireEndpoint(endpoint);
            final String ipKey = canonicalIp(endpoint.getIp());
            final Protocol previous = protocolByIp.putIfAbsent(ipKey, endpoint.getProtocol());
            if (previous != null && previous != endpoint.getProtocol()) {
                throw new IllegalArgumentException("one protocol per literal IP is required");
            }
        }
    }

    private static String requireIdentifier(String value, String name) {
        // Rejects null, empty and padded values, and any value with whitespace or control
        // characters anywhere in it.
        if (value == null || value.isEmpty() || !value.equals(value.trim())) {
            throw new IllegalArgumentException(name + " must be nonblank and have no surrounding whitespace");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i)) || Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException(name + " must be a simple identifier");
            }
        }
        return value;
    }

    private static boolean isLiteralIp(String value) {
        // Without a colon the value must be dotted-quad IPv4. With a colon, only hex digits,
        // colons and dots may appear, which keeps brackets and zone suffixes out before
        // InetAddress parses it.
        if (value.indexOf(':') < 0) {
            return isIpv4(value);
        }
        for (int i = 0; i < value.length(); i++) {
            final char character = value.charAt(i);
            if (character != ':' && character != '.' && !isHex(character)) {
                return false;
            }
        }
        try {
            InetAddress.getByName(value);
            return true;
        } catch (UnknownHostException exception) {
            return false;
        }
    }

    private static boolean isIpv4(String value) {
        // The -1 limit keeps trailing empty fields, so "1.2.3." fails the four-part check.
        final String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // At most three digits per part keeps number at 999 or below; leading zeros are
            // accepted, so 001 reads as 1.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            int number = 0;
            for (int i = 0; i < part.length(); i++) {
                final char character = part.charAt(i);
                if (character < '0' || character > '9') {
                    return false;
                }
                number = number * 10 + (character - '0');
            }
            if (number > 255) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(char character) {
        return (character >= '0' && character <= '9')
                || (character >= 'a' && character <= 'f')
                || (character >= 'A' && character <= 'F');
    }

    private static String canonicalIp(String ip) {
        if (isIpv4(ip)) {
            final String[] parts = ip.split("\\.", -1);
            return Integer.parseInt(parts[0]) + "." + Integer.parseInt(parts[1]) + "."
                    + Integer.parseInt(parts[2]) + "." + Integer.parseInt(parts[3]);
        }
        try {
            return InetAddress.getByName(ip).getHostAddress().toLowerCase(Locale.ROOT);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("ip must be a literal IPv4 or IPv6 address", exception);
        }
    }

    private static boolean cooldownExpired(long startedAt, long nowMillis) {
        // A clock that moved backwards keeps the cooldown active instead of ending it.
        if (nowMillis < startedAt) {
            return false;
        }
        final long elapsed = nowMillis - startedAt;
        // Expiry is inclusive: a cooldown started at 5000 ends at 65000.
        return elapsed < 0L || elapsed >= COOLDOWN_MILLIS;
    }

    private static final class NetworkState {
        /**
         * Last NAIVE_HTTPS route that succeeded on this network, or null.
         */
        private RouteKey workingNaiveHttps;
        private final Map<RouteKey, EndpointState> endpointStates = new HashMap<>();

        private EndpointState stateFor(Endpoint endpoint) {
            return endpointStates.computeIfAbsent(
                    new RouteKey(endpoint),
                    ignored -> new EndpointState()
            );
        }
    }

    private static final class EndpointState {
        private int failures;
        private long cooldownStartedAt;
        private boolean coolingDown;

        /**
         * Also zeroes failures, so the next failure after an expired cooldown counts as the first.
         * cooldownStartedAt is left as is and is only read while coolingDown is true.
         */
        private void clearCooldown() {
            failures = 0;
            coolingDown = false;
        }
    }

    /**
     * Identity used for per-endpoint state: id, canonical IP and protocol, without the supported
     * flag, so an endpoint keeps its history when that flag changes.
     */
    private static final class RouteKey {
        private final String id;
        private final String ip;
        private final Protocol protocol;

        private RouteKey(Endpoint endpoint) {
            id = endpoint.getId();
            ip = canonicalIp(endpoint.getIp());
            protocol = endpoint.getProtocol();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RouteKey)) return false;
            final RouteKey that = (RouteKey) other;
            return id.equals(that.id)
                    && ip.equals(that.ip)
                    && protocol == that.protocol;
        }

        @Override
        public int hashCode() { return Objects.hash(id, ip, protocol); }
    }
}
