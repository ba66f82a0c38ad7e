// Stand-in for the AmneziaWG library's InetNetwork: an address with a prefix length.
package org.amnezia.awg.config;

import java.net.InetAddress;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /** "address/prefix", or a bare address for a host route. */
    public static InetNetwork parse(String text) {
        int slash = text.indexOf('/');
        InetAddress address = InetAddresses.parse(slash < 0 ? text : text.substring(0, slash));
        int max = address.getAddress().length * 8;
        int mask = slash < 0 ? max : Integer.parseInt(text.substring(slash + 1));
        if (mask < 0 || mask > max) throw new IllegalArgumentException("invalid prefix");
        return new InetNetwork(address, mask);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + mask;
    }
}
