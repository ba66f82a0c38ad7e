// Stand-in for the AmneziaWG library's InetAddresses: numeric IP literals only, never a DNS lookup.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetAddresses {
    private InetAddresses() {
    }

    public static InetAddress parse(String text) {
        try {
            if (text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                String[] parts = text.split("\\.");
                byte[] address = new byte[4];
                for (int index = 0; index < 4; index++) {
                    int value = Integer.parseInt(parts[index]);
                    if (value > 255) throw new IllegalArgumentException("invalid IPv4 literal");
                    address[index] = (byte) value;
                }
                return InetAddress.getByAddress(address);
            }
            // A text with a colon and only hex digits, dots and colons is taken by the JDK as an
            // IPv6 literal, without a lookup.
            if (text.indexOf(':') >= 0 && text.matches("[0-9A-Fa-f:.]+")) {
                return InetAddress.getByName(text);
            }
        } catch (UnknownHostException invalid) {
            throw new IllegalArgumentException("invalid IP literal");
        }
        throw new IllegalArgumentException("not an IP literal");
    }
}
