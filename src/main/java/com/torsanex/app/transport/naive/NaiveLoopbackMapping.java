package com.torsanex.app.transport.naive;

import java.util.Objects;

/** Immutable port pair for the loopback-only TCP mapping relay. */
public final class NaiveLoopbackMapping {
    private final int localMappingPort;
    private final String endpointDomain;
    private final String pinnedIpv4;
    private final int endpointPort;
    private final int localSocksPort;

    /**
     * Called once the relay has bound its port. A profile with no pinned IPv4 is rejected because
     * the relay connects to that literal address, not to the domain.
     */
    static NaiveLoopbackMapping fromBoundRelay(
        NaiveProfile profile,
        int localMappingPort) {
        Objects.requireNonNull(profile, "profile");
        profile.requireOpen();
        String pinnedIpv4 = profile.pinnedIpv4();
        if (pinnedIpv4 == null) {
            throw new IllegalArgumentException("pinned IPv4 is required for this mapping slice");
        }
        NaiveProfile.requireCanonicalIpv4(pinnedIpv4);
        // This is the same 1024 to 65535 range that the local SOCKS credentials enforce, so
        // privileged ports are never used.
        if (localMappingPort < 1024 || localMappingPort > 65_535) {
            throw new IllegalArgumentException("local mapping port must be between 1024 and 65535");
        }
        if (localMappingPort == profile.localSocksPort()) {
            throw new IllegalArgumentException("mapping and SOCKS ports must be different");
        }
        return new NaiveLoopbackMapping(
            profile.endpointDomain(),
            profile.endpointPort(),
            pinnedIpv4,
            profile.localSocksPort(),
            localMappingPort);
    }

    private NaiveLoopbackMapping(
        String endpointDomain,
        int endpointPort,
        String pinnedIpv4,
        int localSocksPort,
        int localMappingPort) {
        this.endpointDomain = endpointDomain;
        this.endpointPort = endpointPort;
        this.pinnedIpv4 = pinnedIpv4;
        this.localSocksPort = localSocksPort;
        this.localMappingPort = localMappingPort;
    }

    /** Returns the loopback port the relay listens on. */
    public int localMappingPort() {
        return localMappingPort;
    }

    /** Maps only the endpoint domain to the loopback literal. */
    public String hostResolverRule() {
        return "MAP " + endpointDomain + " 127.0.0.1";
    }

    /** Returns the pinned IPv4 address the relay connects to. */
    String pinnedIpv4() {
        return pinnedIpv4;
    }

    /** The relay targets exactly the profile endpoint port. */
    int endpointPort() {
        return endpointPort;
    }

    /** Rejects reuse of one mapping for a different endpoint or local SOCKS port. */
    void requireMatches(NaiveProfile profile) {
        Objects.requireNonNull(profile, "profile");
        profile.requireOpen();
        // Every field is compared, including the pinned address. A mapping built before the
        // profile's pin or ports changed is therefore refused.
        if (!endpointDomain.equals(profile.endpointDomain())
            || endpointPort != profile.endpointPort()
            || !pinnedIpv4.equals(profile.pinnedIpv4())
            || localSocksPort != profile.localSocksPort()) {
            throw new IllegalArgumentException("mapping relay does not match the Naive profile");
        }
    }

    @Override
    public String toString() {
        // The domain and pinned address are left out, so log output shows only the ports.
        return "NaiveLoopbackMapping{listen=127.0.0.1"
            + ":" + localMappingPort
            + ", remoteIpv4=pinned, remotePort=" + endpointPort + "}";
    }
}
