/*
 * Parses textual IPv4 and IPv6 addresses into 4- or 16-byte arrays, turns IPv4-mapped IPv6
 * addresses back into IPv4, tests addresses against a prefix, and renders bytes in one canonical
 * text form. Input that breaks a rule throws IllegalArgumentException rather than being corrected.
 * The canonical form lets callers check that an address was written in its single accepted
 * spelling.
 */
package com.torsanex.core.routing;

import java.util.Arrays;
import java.util.Locale;

final class NumericAddress {
    private NumericAddress() {
    }

    static byte[] parse(String value) {
        // 45 characters covers the longest IPv6 text with an embedded dotted IPv4 part.
        if (value == null || value.isEmpty() || value.length() > 45) throw invalid();
        int colon = value.indexOf(':');
        if (colon < 0) return ipv4(value);
        String input = value;
        if (input.indexOf('.') >= 0) {
            // Rewrite a trailing dotted IPv4 part as two hex groups.
            int last = input.lastIndexOf(':');
            byte[] v4 = ipv4(input.substring(last + 1));
            int high = (v4[0] & 0xff) * 256 + (v4[1] & 0xff);
            int low = (v4[2] & 0xff) * 256 + (v4[3] & 0xff);
            input = input.substring(0, last + 1) + Integer.toHexString(high) + ":" +
                    Integer.toHexString(low);
        }
        if (!input.matches("[0-9a-fA-F:]+")) throw invalid();
        // The -1 limit keeps empty pieces, so "1::" splits into "1" and "", and more than one "::"
        // produces over two pieces.
        String[] compressed = input.split("::", -1);
        if (compressed.length > 2) throw invalid();
        String[] left = parts(compressed[0]);
        String[] right = compressed.length == 2 ? parts(compressed[1]) : new String[0];
        // Without "::" exactly eight groups are required, and with "::" fewer than eight, so the
        // gap always stands for at least one zero group.
        if (compressed.length == 1 ? left.length != 8 : left.length + right.length >= 8) {
            throw invalid();
        }
        byte[] result = new byte[16];
        fill(result, left, 0);
        // Right-hand groups are aligned to the end: for "1::2", 2 fills group 7 and groups 1 to 6
        // stay zero.
        fill(result, right, 8 - right.length);
        return result;
    }

    static byte[] effective(String value) {
        byte[] address = parse(value);
        if (address.length != 16) return address;
        // IPv4-mapped IPv6 addresses (::ffff:a.b.c.d) are treated as IPv4.
        boolean mapped = true;
        // The first ten bytes must be zero and bytes 10 and 11 must be 0xff, the ::ffff:0:0/96
        // layout.
        for (int i = 0; i < 10; i++) mapped &= address[i] == 0;
        if (mapped && (address[10] & 0xff) == 0xff && (address[11] & 0xff) == 0xff) {
            return Arrays.copyOfRange(address, 12, 16);
        }
        return address;
    }

    private static byte[] ipv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) throw invalid();
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Leading zeros such as "01" are rejected; "256" passes the pattern and is caught by
            // the range check below.
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) throw invalid();
            int parsed = Integer.parseInt(parts[i]);
            if (parsed > 255) throw invalid();
            result[i] = (byte) parsed;
        }
        return result;
    }

    private static String[] parts(String value) {
        return value.isEmpty() ? new String[0] : value.split(":", -1);
    }

    private static void fill(byte[] result, String[] parts, int offset) {
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9a-fA-F]{1,4}")) throw invalid();
            int parsed = Integer.parseInt(parts[i], 16);
            result[(offset + i) * 2] = (byte) (parsed >>> 8);
            result[(offset + i) * 2 + 1] = (byte) parsed;
        }
    }

    static boolean matches(byte[] network, byte[] address, int prefix) {
        if (network.length != address.length) return false;
        for (int byteIndex = 0; byteIndex < network.length; byteIndex++) {
            // The number of prefix bits falling in this byte, clamped to 0..8: prefix 12 gives
            // mask 0xff for byte 0, 0xf0 for byte 1 and 0 for the rest.
            int bits = Math.min(8, Math.max(0, prefix - byteIndex * 8));
            int mask = bits == 0 ? 0 : (0xff << (8 - bits)) & 0xff;
            if ((network[byteIndex] & mask) != (address[byteIndex] & mask)) return false;
        }
        return true;
    }

    static String canonical(byte[] value) {
        if (value.length == 4) {
            return (value[0] & 0xff) + "." + (value[1] & 0xff) + "." +
                    (value[2] & 0xff) + "." + (value[3] & 0xff);
        }
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = (value[i * 2] & 0xff) * 256 + (value[i * 2 + 1] & 0xff);
        }
        // Find the longest run of at least two zero groups to compress as "::".
        int bestStart = -1;
        int bestLength = 0;
        for (int i = 0; i < 8;) {
            if (groups[i] != 0) {
                i++;
                continue;
            }
            int start = i;
            while (i < 8 && groups[i] == 0) i++;
            int length = i - start;
            if (length > bestLength && length >= 2) {
                bestStart = start;
                bestLength = length;
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8;) {
            if (i == bestStart) {
                out.append("::");
                i += bestLength;
                continue;
            }
            // This adds a separator only when the text does not already end in ':'. Groups
            // 1:0:0:2:0:0:0:3 become "1:0:0:2::3", because the three-zero run beats the earlier
            // two-zero one.
            if (out.length() > 0 && out.charAt(out.length() - 1) != ':') out.append(':');
            out.append(Integer.toHexString(groups[i++]).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("routing address rejected");
    }
}
