/*
 * Hands encoded NaiveProxy SOCKS credentials to the native runtime through a Bridge. The Bridge
 * defaults to NativeBridge's static calls and can be replaced through the second constructor. bind
 * and unbind refuse non-positive handles and turn a RuntimeException or LinkageError from encoding
 * or the bridge into false.
 */
package com.torsanex.app.transport.nativecore;

import com.torsanex.app.transport.naive.NaiveLocalSocksCredentials;

import java.util.Arrays;
import java.util.Objects;

/** Binds local NaiveProxy SOCKS credentials to a native runtime handle. */
final class NativeNaiveBinder {
    interface Bridge {
        boolean bind(long handle, byte[] encoded);
        boolean unbind(long handle);
    }

    private static final Bridge SYSTEM = new Bridge() {
        @Override public boolean bind(long handle, byte[] encoded) {
            return NativeBridge.bindNaive(handle, encoded);
        }
        @Override public boolean unbind(long handle) { return NativeBridge.unbindNaive(handle); }
    };

    private final Bridge bridge;

    NativeNaiveBinder() {
        this(SYSTEM);
    }

    NativeNaiveBinder(Bridge bridge) {
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    /** Always closes the credentials and wipes the encoded binding, also on failure. */
    boolean bind(long handle, NaiveLocalSocksCredentials credentials)
            throws NativeConfigEncoder.EncodingException {
        if (handle <= 0 || credentials == null) {
            // Credentials are closed even on this early exit.
            if (credentials != null) credentials.close();
            return false;
        }
        byte[] encoded = null;
        try {
            encoded = NativeConfigEncoder.encodeNaiveBinding(credentials);
            return bridge.bind(handle, encoded);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            credentials.close();
            // encoded stays null if encoding threw, leaving nothing to wipe.
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
        }
    }

    boolean unbind(long handle) {
        if (handle <= 0) return false;
        try {
            return bridge.unbind(handle);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
