/*
 * Turns a VpnService and the chosen underlying Network into the protect and bind callbacks of
 * NaiveProtectedSocketConnector, then forwards each connect call to that delegate, which does the
 * actual work.
 */
package com.torsanex.app.transport.naive;

import android.net.Network;
import android.net.VpnService;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

/**
 * Protects outbound relay sockets from the VPN and binds them to the
 * underlying network.
 */
public final class AndroidProtectedNaiveSocketConnector implements NaiveTcpMappingRelay.OutboundConnector {
    private final NaiveProtectedSocketConnector delegate;

    public AndroidProtectedNaiveSocketConnector(
            VpnService vpnService,
            Network underlyingNetwork) {
        Objects.requireNonNull(vpnService, "vpnService");
        Objects.requireNonNull(underlyingNetwork, "underlyingNetwork");
        // The method references keep both objects for the connector's lifetime; the order in which
        // protection and binding are applied is up to the delegate.
        NaiveProtectedSocketConnector.SocketProtector protector =
            vpnService::protect;
        NaiveProtectedSocketConnector.SocketBinder binder =
            underlyingNetwork::bindSocket;
        delegate = new NaiveProtectedSocketConnector(protector, binder);
    }

    @Override
    public void connect(
            Socket socket,
            String pinnedIpv4,
            int endpointPort,
            int connectTimeoutMillis,
            int readTimeoutMillis) throws IOException {
        // Arguments pass through unchanged; this class adds no validation of its own.
        delegate.connect(
            socket,
            pinnedIpv4,
            endpointPort,
            connectTimeoutMillis,
            readTimeoutMillis);
    }
}
