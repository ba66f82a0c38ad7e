/*
 * Verifies that a loopback peer of the mapping relay belongs to this app by pairing Android's
 * connection-owner lookup with NaivePeerUidGuard, which performs all the socket and UID checks;
 * this class only builds that guard and forwards to it.
 */
package com.torsanex.app.transport.naive;

import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.system.OsConstants;

import java.io.IOException;
import java.net.Socket;
import java.util.Objects;

/** Android 10+ owner lookup for Naive loopback peers. */
public final class AndroidNaivePeerGuard implements NaiveTcpMappingRelay.PeerGuard {
    private final NaivePeerUidGuard delegate;

    /** Uses the current process as expected owner; callers cannot inject another UID. */
    public AndroidNaivePeerGuard(VpnService vpnService) throws IOException {
        Objects.requireNonNull(vpnService, "vpnService");
        // getConnectionOwnerUid exists only from API 29, so older devices fail here at
        // construction rather than on the first accepted connection.
        if (Build.VERSION.SDK_INT < 29) {
            throw new IOException("Naive peer verification requires Android 10 or newer");
        }
        ConnectivityManager manager =
            vpnService.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            throw new IOException("Naive peer verification is unavailable");
        }
        // Every lookup asks about TCP, and the expected owner is fixed to this process's UID.
        delegate = new NaivePeerUidGuard(
            android.os.Process.myUid(),
            (client, server) -> manager.getConnectionOwnerUid(
                OsConstants.IPPROTO_TCP,
                client,
                server));
    }

    @Override
    public void requireAllowed(Socket inboundSocket) throws IOException {
        delegate.requireAllowed(inboundSocket);
    }
}
