package com.torsanex.app.transport.naive;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Memory-only credentials for Cronet's private local SOCKS listener. They are
 * unrelated to the remote Naive account.
 */
public final class NaiveLocalSocksCredentials implements AutoCloseable {
    private static final int USERNAME_BYTES = 16;
    private static final int PASSWORD_BYTES = 32;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final int port;
    private char[] username;
    private char[] password;
    private boolean closed;

    private NaiveLocalSocksCredentials(int port, char[] username, char[] password) {
        requirePort(port);
        requireCredential(username);
        requireCredential(password);
        this.port = port;
        this.username = username.clone();
        this.password = password.clone();
    }

    /** Generates random hexadecimal credentials for the given port. */
    public static NaiveLocalSocksCredentials generate(int port) {
        SecureRandom random = new SecureRandom();
        byte[] rawUsername = new byte[USERNAME_BYTES];
        byte[] rawPassword = new byte[PASSWORD_BYTES];
        char[] username = null;
        char[] password = null;
        try {
            random.nextBytes(rawUsername);
            random.nextBytes(rawPassword);
            username = hexadecimal(rawUsername);
            password = hexadecimal(rawPassword);
            return new NaiveLocalSocksCredentials(port, username, password);
        } finally {
            Arrays.fill(rawUsername, (byte) 0);
            Arrays.fill(rawPassword, (byte) 0);
            if (username != null) Arrays.fill(username, '\u0000');
            if (password != null) Arrays.fill(password, '\u0000');
        }
    }

    /** Test-only injection of fixed credentials. */
    static NaiveLocalSocksCredentials forTest(int port, char[] username, char[] password) {
        return new NaiveLocalSocksCredentials(port, username, password);
    }

    public int port() {
        return port;
    }

    /** Returns an independent copy that the caller must clear. */
    public synchronized char[] copyUsername() {
        requireOpen();
        return username.clone();
    }

    /** Returns an independent copy that the caller must clear. */
    public synchronized char[] copyPassword() {
        requireOpen();
        return password.clone();
    }

    synchronized NaiveLocalSocksCredentials copy() {
        requireOpen();
        return new NaiveLocalSocksCredentials(port, username, password);
    }

    synchronized void requireOpen() {
        if (closed) throw new IllegalStateException("local SOCKS credentials are closed");
    }

    /** Clears credentials held by this instance. */
    @Override
    public synchronized void close() {
        if (closed) return;
        Arrays.fill(username, '\u0000');
        Arrays.fill(password, '\u0000');
        closed = true;
    }

    @Override
    public String toString() {
        return "NaiveLocalSocksCredentials{127.0.0.1:" + port + ", credentials=redacted}";
    }

    private static char[] hexadecimal(byte[] value) {
        char[] result = new char[value.length * 2];
        for (int index = 0; index < value.length; index += 1) {
            int current = value[index] & 0xff;
            result[index * 2] = HEX[current >>> 4];
            result[index * 2 + 1] = HEX[current & 0x0f];
        }
        return result;
    }

    private static void requirePort(int port) {
        if (port < 1024 || port > 65_535) {
            throw new IllegalArgumentException("local SOCKS port is invalid");
        }
    }

    private static void requireCredential(char[] value) {
        if (value == null || value.length < 16 || value.length > 128) {
            throw new IllegalArgumentException("local SOCKS credential is invalid");
        }
        for (char character : value) {
            boolean safe = character >= 'a' && character <= 'z'
                || character >= '0' && character <= '9'
                || character == '-' || character == '_';
            if (!safe) throw new IllegalArgumentException("local SOCKS credential is invalid");
        }
    }
}
