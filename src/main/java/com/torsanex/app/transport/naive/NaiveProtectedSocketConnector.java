/*
 * Connects a new outbound socket to a pinned numeric IPv4 address and port. The socket is first
 * passed through the protector and then the binder, in that order, before any connection is made.
 * The address is built from the pinned literal with `InetAddress.getByAddress`, so no name lookup
 * takes place. On any failure the socket is closed, and runtime exceptions are wrapped, so callers
 * see only a closed socket and an `IOException`.
 */
package com.torsanex.app.transport.naive;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

public final class NaiveProtectedSocketConnector
        implements NaiveTcpMappingRelay.OutboundConnector {

    /**
     * Returning false refuses protection, which connect turns into an `IOException`.
     */
    interface SocketProtector {
        boolean protect(Socket socket) throws IOException;
    }

    interface SocketBinder {
        void bind(Socket socket) throws IOException;
    }

    private final SocketProtector protector;
    private final SocketBinder binder;

    NaiveProtectedSocketConnector(SocketProtector protector, SocketBinder binder) {
        this.protector = Objects.requireNonNull(protector, "protector");
        this.binder = Objects.requireNonNull(binder, "binder");
    }

    @Override
    public void connect(Socket socket, String pinnedIpv4, int endpointPort,
                        int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        Objects.requireNonNull(socket, "socket");
        try {
            // Protection and binding must come before connecting, so only a fresh, unconnected
            // socket is accepted.
            if (socket.isClosed() || socket.isConnected()) {
                throw new IOException("outbound socket must be new and unconnected");
            }
            NaiveProfile.requirePort(endpointPort, "endpoint port");
            requireTimeout(connectTimeoutMillis, "connect");
            requireTimeout(readTimeoutMillis, "read");
            // Parsed before any socket option is touched; a malformed or null pin raises a runtime
            // exception that is wrapped below.
            InetAddress numericAddress = numericIpv4(pinnedIpv4);

            // The read timeout applies to later reads on the connected socket.
            socket.setSoTimeout(readTimeoutMillis);
            socket.setTcpNoDelay(true);
            if (!protector.protect(socket)) {
                throw new IOException("VPN socket protection was refused");
            }
            // Rechecked after each callback, so a callback that connected the socket is treated as
            // a failure.
            if (socket.isConnected()) {
                throw new IOException("socket was connected during protection");
            }
            binder.bind(socket);
            if (socket.isConnected()) {
                throw new IOException("socket was connected during network binding");
            }
            // The connect timeout bounds how long the TCP handshake may wait.
            socket.connect(new InetSocketAddress(numericAddress, endpointPort),
                    connectTimeoutMillis);
        } catch (IOException failure) {
            closeAfterFailure(socket, failure);
            throw failure;
        } catch (RuntimeException failure) {
            IOException wrapped = new IOException("protected outbound setup failed", failure);
            closeAfterFailure(socket, wrapped);
            throw wrapped;
        }
    }

    private static InetAddress numericIpv4(String value) throws IOException {
        // The canonical check guarantees four octets of 0 to 255, so `parseInt` cannot fail. The
        // byte cast keeps the low eight bits; for example, 200 becomes -56, which `getByAddress`
        // reads back as 200.
        String[] octets = NaiveProfile.requireCanonicalIpv4(value).split("\\.", -1);
        byte[] address = new byte[4];
        for (int index = 0; index < octets.length; index++) {
            address[index] = (byte) Integer.parseInt(octets[index]);
        }
        return InetAddress.getByAddress(address);
    }

    private static void requireTimeout(int value, String name) {
        // Uses the same upper bound as `NaiveTcpMappingRelay`.
        if (value < 1 || value > NaiveTcpMappingRelay.MAX_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException(name + " timeout is outside the bounded range");
        }
    }

    /**
     * A close failure is attached to the original failure as suppressed.
     */
    private static void closeAfterFailure(Socket socket, IOException failure) {
        try {
            socket.close();
        } catch (IOException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }
}
