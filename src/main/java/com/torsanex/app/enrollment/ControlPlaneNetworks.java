/*
 * Picks up to four networks to try for control traffic. The first VPN network found comes first,
 * then validated non-VPN networks, then unvalidated non-VPN ones. Networks without internet
 * capability are skipped, and an empty result throws.
 */
package com.torsanex.app.enrollment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ControlPlaneNetworks {
    private ControlPlaneNetworks() {}

    public static List<Network> candidates(Context context) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) throw new IOException("control networks unavailable");
        List<Network> vpn = new ArrayList<>(); List<Network>
            validated = new ArrayList<>(), physical = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                continue;
            // A network with neither a VPN transport nor the not-VPN capability falls through both
            // branches and is dropped.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn.add(network);
            else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    validated.add(network); else physical.add(network);
            }
        }
        List<Network> result = new ArrayList<>();
        // Only one VPN network is kept, and the cap of four limits the rest; for example, one VPN
        // and five validated networks give the VPN plus three validated ones.
        if (!vpn.isEmpty()) result.add(vpn.get(0));
        for (Network network : validated) if (result.size() < 4) result.add(network);
        for (Network network : physical) if (result.size() < 4) result.add(network);
        if (result.isEmpty()) throw new IOException("control networks unavailable");
        return result;
    }
}
