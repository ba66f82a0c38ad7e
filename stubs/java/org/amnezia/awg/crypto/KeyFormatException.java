// Stand-in for the AmneziaWG library's KeyFormatException: a key that is not 32 bytes of base64.
package org.amnezia.awg.crypto;

public final class KeyFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyFormatException() {
        super("invalid key");
    }
}
