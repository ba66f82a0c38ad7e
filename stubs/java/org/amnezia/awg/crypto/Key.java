// Stand-in for the AmneziaWG library's Key: a 32-byte Curve25519 key.
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] key;

    private Key(byte[] key) {
        this.key = key;
    }

    /** Copies the bytes, so the caller may wipe its array. */
    public static Key fromBytes(byte[] bytes) throws KeyFormatException {
        if (bytes == null || bytes.length != 32) throw new KeyFormatException();
        return new Key(bytes.clone());
    }

    public static Key fromBase64(String text) throws KeyFormatException {
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException invalid) {
            throw new KeyFormatException();
        }
        try { return fromBytes(raw); } finally { Arrays.fill(raw, (byte) 0); }
    }

    /** A fresh copy each call. */
    public byte[] getBytes() {
        return key.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    /** Lowercase hex, the form of keys in the UAPI text. */
    public String toHex() {
        StringBuilder out = new StringBuilder(64);
        for (byte value : key) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }
}
