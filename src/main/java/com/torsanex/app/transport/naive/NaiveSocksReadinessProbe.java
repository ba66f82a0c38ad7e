package com.torsanex.app.transport.naive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Waits until the local Naive SOCKS listener accepts the session's username/password
 * credentials. The credentials are only held in memory and are cleared after use;
 * they are never put into exceptions.
 */
final class NaiveSocksReadinessProbe {
    /**
     * Bounds the connect and each blocking read within a single attempt, so a listener that is not
     * answering turns into a SocketTimeoutException, which is retried.
     */
    private static final int ATTEMPT_TIMEOUT_MILLIS = 200;
    private static final int RETRY_MILLIS = 25;
    /**
     * This is the inclusive upper limit for waitMillis, checked before any credential is copied.
     */
    private static final int MAX_WAIT_MILLIS = 5_000;

    private NaiveSocksReadinessProbe() {
    }

    static void await(
            NaiveLocalSocksCredentials credentials, BooleanSupplier ownerAlive, int waitMillis)
            throws IOException, InterruptedException {
        Objects.requireNonNull(credentials, "credentials");
        Objects.requireNonNull(ownerAlive, "ownerAlive");
        credentials.requireOpen();
        if (waitMillis < 1 || waitMillis > MAX_WAIT_MILLIS) {
            throw new IllegalArgumentException("SOCKS readiness timeout is invalid");
        }
        char[] username = credentials.copyUsername();
        char[] password = credentials.copyPassword();
        // These stay null until conversion succeeds, so the finally block zeroes only arrays that
        // were created.
        byte[] usernameBytes = null;
        byte[] passwordBytes = null;
        try {
            usernameBytes = asciiCredential(username);
            passwordBytes = asciiCredential(password);
            // The deadline uses nanoTime, so changes to the wall clock do not stretch or cut short
            // the wait.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
            IOException lastUnavailable = null;
            while (System.nanoTime() < deadline) {
                if (!ownerAlive.getAsBoolean()) {
                    throw new IOException("Naive owner exited before SOCKS readiness");
                }
                try {
                    authenticate(credentials.port(), usernameBytes, passwordBytes);
                    // The owner is checked again after a successful handshake, so an owner that
                    // exited during the attempt is not reported as ready.
                    if (!ownerAlive.getAsBoolean()) {
                        throw new IOException("Naive owner exited during SOCKS readiness");
                    }
                    return;
                } catch (ConnectException | SocketTimeoutException unavailable) {
                    lastUnavailable = unavailable;
                    long remainingNanos = deadline - System.nanoTime();
                    if (remainingNanos <= 0) {
                        break;
                    }
                    // The sleep is min(25, remaining ms) and never less than 1. For example, 10 ms
                    // remaining sleeps 10 ms, and 300 µs remaining converts to 0 ms, which is
                    // raised to 1.
                    Thread.sleep(Math.min(
                            RETRY_MILLIS, Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos))));
                }
            }
            // The cause is the last refusal or timeout, or null if no attempt failed that way
            // before the deadline.
            throw new IOException("authenticated Naive SOCKS listener unavailable", lastUnavailable);
        } finally {
            Arrays.fill(username, '\0');
            Arrays.fill(password, '\0');
            if (usernameBytes != null) {
                Arrays.fill(usernameBytes, (byte) 0);
            }
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte) 0);
            }
        }
    }

    private static void authenticate(int port, byte[] username, byte[] password) throws IOException {
        // getByAddress does no name lookup, so the probe always dials IPv4 loopback and never
        // whatever "localhost" resolves to.
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(loopback, port), ATTEMPT_TIMEOUT_MILLIS);
            socket.setSoTimeout(ATTEMPT_TIMEOUT_MILLIS);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // SOCKS5 greeting: version 5, one method offered, and method 2 (username/password).
            output.write(new byte[] {5, 1, 2});
            output.flush();
            byte[] method = readExact(input, 2);
            try {
                // The server must pick method 2. Any other reply, including 0xFF for "no
                // acceptable method", fails this attempt in a way that await does not retry.
                if (method[0] != 5 || method[1] != 2) {
                    throw new IOException("Naive SOCKS listener rejected required auth method");
                }
            } finally {
                Arrays.fill(method, (byte) 0);
            }

            // Sub-negotiation layout: version 1, ULEN, UNAME, PLEN, PASSWD. For example, a 4-byte
            // username and an 8-byte password give 3 + 4 + 8 = 15 bytes.
            byte[] request = new byte[3 + username.length + password.length];
            try {
                int offset = 0;
                request[offset++] = 1;
                // The length fits in one unsigned byte because asciiCredential caps credentials at
                // 255; a cast of 255 gives Java -1 but still sends 0xFF.
                request[offset++] = (byte) username.length;
                System.arraycopy(username, 0, request, offset, username.length);
                offset += username.length;
                request[offset++] = (byte) password.length;
                System.arraycopy(password, 0, request, offset, password.length);
                output.write(request);
                output.flush();
            } finally {
                Arrays.fill(request, (byte) 0);
            }

            byte[] auth = readExact(input, 2);
            try {
                // Status 0 under sub-negotiation version 1 means the credentials were accepted;
                // any other status is a rejection.
                if (auth[0] != 1 || auth[1] != 0) {
                    throw new IOException("Naive SOCKS listener rejected session credentials");
                }
            } finally {
                Arrays.fill(auth, (byte) 0);
            }
        }
    }

    /**
     * Accepts 1 to 255 characters, each at most 0x7F, so each char maps to exactly one byte and
     * the length fits the one-byte length fields.
     */
    private static byte[] asciiCredential(char[] value) {
        if (value.length == 0 || value.length > 255) {
            throw new IllegalArgumentException("local SOCKS credential is invalid");
        }
        byte[] result = new byte[value.length];
        for (int index = 0; index < value.length; index++) {
            if (value[index] > 0x7f) {
                // The partly filled result is zeroed before the exception discards it.
                Arrays.fill(result, (byte) 0);
                throw new IllegalArgumentException("local SOCKS credential is invalid");
            }
            result[index] = (byte) value[index];
        }
        return result;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. End of stream before the
     * full length raises EOFException, which await does not retry, while a read timeout propagates
     * as SocketTimeoutException and is retried.
     */
    private static byte[] readExact(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(result, offset, length - offset);
            if (read < 0) {
                Arrays.fill(result, (byte) 0);
                throw new EOFException("Naive SOCKS readiness response truncated");
            }
            offset += read;
        }
        return result;
    }
}
