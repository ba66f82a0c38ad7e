/*
 * Adapts the native bridge's socket-protection callback to Android. Each descriptor goes through
 * FdProtectionPolicy, whose operations are supplied here by ConnectivityManager,
 * VpnService.protect and Network.bindSocket. The VpnService and the Network are fixed at
 * construction, and after invalidate every later protect call returns false.
 */
package com.torsanex.app.transport.nativecore;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Objects;

public final class AndroidSocketProtector implements NativeBridge.SocketProtector {
    private final FdProtectionPolicy policy;

    public AndroidSocketProtector(VpnService service, Network network) {
        Objects.requireNonNull(service);
        Objects.requireNonNull(network);
        final ConnectivityManager connectivity = Objects.requireNonNull(
                service.getSystemService(ConnectivityManager.class));
        this.policy = new FdProtectionPolicy(new FdProtectionPolicy.Operations() {
            @Override
            public boolean networkUsable() {
                // The network counts as usable only while it has capabilities, carries NOT_VPN and
                // INTERNET, and has no VPN transport. Null capabilities, returned for a network
                // the system no longer knows, give false.
                final NetworkCapabilities capabilities = connectivity
                        .getNetworkCapabilities(network);
                return capabilities != null
                        && capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && !capabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_VPN);
            }

            @Override
            public FdProtectionPolicy.Duplicate duplicate(int borrowedFd) throws IOException {
                // ParcelFileDescriptor.fromFd duplicates the descriptor, so the native caller
                // keeps ownership of borrowedFd. The policy closes only the duplicate, through its
                // try-with-resources.
                return new OwnedDuplicate(ParcelFileDescriptor.fromFd(borrowedFd));
            }

            @Override
            public boolean protect(int duplicatedFd) {
                return service.protect(duplicatedFd);
            }

            @Override
            public void bind(FdProtectionPolicy.Duplicate duplicate) throws IOException {
                // The cast holds because the policy passes back the very object that duplicate
                // returned above.
                network.bindSocket(((OwnedDuplicate) duplicate).descriptor
                        .getFileDescriptor());
            }
        });
    }

    @Override
    public boolean protect(int borrowedFd) {
        return policy.protect(borrowedFd);
    }

    public void invalidate() {
        policy.invalidate();
    }

    /**
     * Owns one duplicated descriptor. Closing it releases only the duplicate and leaves the native
     * side's original descriptor open.
     */
    private static final class OwnedDuplicate implements FdProtectionPolicy.Duplicate {
        private final ParcelFileDescriptor descriptor;

        OwnedDuplicate(ParcelFileDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public int fd() {
            return descriptor.getFd();
        }

        @Override
        public void close() throws IOException {
            descriptor.close();
        }
    }
}
