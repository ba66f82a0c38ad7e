/*
 * Decides whether an accepted relay connection may proceed: the socket must be connected and open,
 * both endpoints must be resolved loopback addresses with positive ports, and the OwnerLookup must
 * return the expected UID for that client and server pair. Every rejection, lookup errors
 * included, surfaces as the same IOException, so callers cannot tell which check failed.
 */
package com.torsanex.app.transport.naive;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Objects;

/** Accepts only loopback client sockets whose owner is this application's UID. */
public final class NaivePeerUidGuard implements NaiveTcpMappingRelay.PeerGuard {
    public interface OwnerLookup {
        /** Returns the UID owning the TCP connection from client to server. */
        int ownerUid(InetSocketAddress client, InetSocketAddress server) throws IOException;
    }

    private final int expectedUid;
    private final OwnerLookup lookup;

    public NaivePeerUidGuard(int expectedUid, OwnerLookup lookup) {
        // Zero and negative values are refused, so a root or unset UID can never be the accepted
        // owner.
        if (expectedUid <= 0) throw new IllegalArgumentException("application UID is required");
        this.expectedUid = expectedUid;
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    @Override
    public void requireAllowed(Socket inboundSocket) throws IOException {
        if (inboundSocket == null || !inboundSocket.isConnected() || inboundSocket.isClosed()) {
            throw denied();
        }
        InetSocketAddress client = loopbackEndpoint(inboundSocket.getRemoteSocketAddress());
        InetSocketAddress server = loopbackEndpoint(inboundSocket.getLocalSocketAddress());
        final int uid;
        try {
            uid = lookup.ownerUid(client, server);
        } catch (IOException | RuntimeException exception) {
            throw denied();
        }
        // isClosed is checked again because the socket may close during the lookup; a closed
        // socket is denied even when the UID matches.
        if (uid != expectedUid || inboundSocket.isClosed()) throw denied();
    }

    private static InetSocketAddress loopbackEndpoint(SocketAddress address)
        throws IOException {
        if (!(address instanceof InetSocketAddress)) throw denied();
        InetSocketAddress endpoint = (InetSocketAddress) address;
        // getAddress returns null for an unresolved address, so isUnresolved must be tested first.
        if (endpoint.isUnresolved() || endpoint.getPort() <= 0
            || !endpoint.getAddress().isLoopbackAddress()) {
            throw denied();
        }
        return endpoint;
    }

    private static IOException denied() {
        return new IOException("Naive local peer could not be verified");
    }
}
