package com.torsanex.app.transport.nativecore;

import com.torsanex.app.transport.naive.NaiveLocalSocksCredentials;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NaiveRotationProbe {
    /** The TLS endpoint reached through Naive is a setting; the default is public. */
    private static final String HOST =
            System.getProperty("torsanex.probe.naive.host", "cloudflare-dns.com");
    /**
     * Integer.getInteger reads a system property and falls back to 443. The CONNECT request writes
     * this port as two bytes, high byte first.
     */
    private static final int PORT = Integer.getInteger("torsanex.probe.naive.port", 443);

    /**
     * Runs over the socket once the SOCKS CONNECT has succeeded. Any exception it throws fails the
     * probe.
     */
    interface SecureCheck {
        void verify(Socket socket) throws IOException;
    }

    /**
     * A single thread serves every probe. The remove-on-cancel policy takes a cancelled deadline
     * out of the queue at once, so cancelled four-second tasks do not pile up.
     */
    private static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(1, r -> {
                final Thread thread = new Thread(r, "NordvalNaiveProbeDeadline");
                thread.setDaemon(true);
                return thread;
            });
    static {
        TIMER.setRemoveOnCancelPolicy(true);
    }

    static void verify(NaiveLocalSocksCredentials credentials, NativeStartAttempt attempt)
            throws IOException, InterruptedException {
        verify(credentials, attempt, socket -> {
            try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, HOST, PORT, true)) {
                final SSLParameters params = tls.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(params);
                // The 3-second read timeout bounds the handshake, but the 4-second deadline can
                // still close the socket first.
                tls.setSoTimeout(3_000);
                tls.startHandshake();
            }
        });
    }

    static void verify(NaiveLocalSocksCredentials credentials, NativeStartAttempt attempt,
            SecureCheck check) throws IOException, InterruptedException {
        final char[] user = credentials.copyUsername();
        final char[] pass = credentials.copyPassword();
        // One version byte, one length byte each for the user and the password, plus the two
        // names. For example, a 4-char user and an 8-char password give 15 bytes.
        final byte[] auth = new byte[3 + user.length + pass.length];
        try (Socket socket = new Socket()) {
            // The deadline starts here and covers the connect, the negotiation and the secure
            // check together.
            final ScheduledFuture<?> deadline = TIMER.schedule(() -> close(socket),
                    4_000, TimeUnit.MILLISECONDS);
            try {
                // Hands the attempt a runnable that closes the socket on the timer thread, so the
                // close does not run on the caller's thread.
                attempt.protect(() -> TIMER.execute(() -> close(socket)));
                attempt.check();
                socket.connect(new InetSocketAddress(
                        InetAddress.getByAddress(new byte[] {127, 0, 0, 1}),
                        credentials.port()), 500);
                socket.setSoTimeout(3_000);
                final InputStream in = socket.getInputStream();
                final OutputStream out = socket.getOutputStream();
                // SOCKS5 greeting of version 5, one method, method 2 (username and password). The
                // reply must select exactly method 2, otherwise the probe fails.
                out.write(new byte[] {5, 1, 2});
                out.flush();
                final byte[] method = read(in, 2);
                if (method[0] != 5 || method[1] != 2) {
                    throw new IOException("SOCKS authentication required");
                }
                // RFC 1929 subnegotiation: version 1, then the username and the password, each
                // preceded by a one-byte length. Each char is cast down to its low byte.
                auth[0] = 1;
                auth[1] = (byte) user.length;
                for (int i = 0; i < user.length; i++) {
                    auth[2 + i] = (byte) user[i];
                }
                auth[2 + user.length] = (byte) pass.length;
                for (int i = 0; i < pass.length; i++) {
                    auth[3 + user.length + i] = (byte) pass[i];
                }
                out.write(auth);
                out.flush();
                final byte[] reply = read(in, 2);
                // A version of 1 with status 0 means the proxy accepted the credentials.
                if (reply[0] != 1 || reply[1] != 0) {
                    throw new IOException("SOCKS authentication rejected");
                }
                attempt.check();
                final byte[] name = HOST.getBytes(StandardCharsets.US_ASCII);
                // CONNECT request of version 5, command 1, reserved 0, address type 3 (domain
                // name), the name length, the name, then the port. For a 10-byte name the array is
                // 17 bytes, with the name at indexes 5 to 14 and the port at 15 and 16.
                final byte[] request = Arrays.copyOf(new byte[] {5, 1, 0, 3, (byte) name.length},
                        name.length + 7);
                System.arraycopy(name, 0, request, 5, name.length);
                request[name.length + 5] = (byte) (PORT >> 8);
                request[name.length + 6] = (byte) PORT;
                out.write(request);
                out.flush();
                final byte[] head = read(in, 4);
                if (head[0] != 5 || head[1] != 0 || head[2] != 0) {
                    throw new IOException("SOCKS connect rejected");
                }
                // Skips the bound address in the reply: 4 bytes for type 1 (IPv4), 16 for type 4
                // (IPv6), or a name with a length byte for type 3. An unknown type or a
                // zero-length name fails, and the extra 2 bytes read after it are the bound port.
                final int count = head[3] == 1 ? 4 : head[3] == 4 ? 16
                        : head[3] == 3 ? read(in, 1)[0] & 255 : -1;
                if (count <= 0) {
                    throw new IOException("SOCKS bound address rejected");
                }
                read(in, count + 2);
                attempt.check();
                check.verify(socket);
                attempt.check();
                // If the deadline task has already run, the timer has closed the socket, so a
                // check that finished anyway is still treated as a timeout.
                if (deadline.isDone()) {
                    throw new IOException("Naive proof deadline exceeded");
                }
            } finally {
                // cancel(false) does not interrupt a close that is already running on the timer
                // thread.
                deadline.cancel(false);
            }
        } finally {
            Arrays.fill(user, '\0');
            Arrays.fill(pass, '\0');
            Arrays.fill(auth, (byte) 0);
            credentials.close();
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. End of stream before
     * length bytes raises EOFException.
     */
    private static byte[] read(InputStream in, int length) throws IOException {
        final byte[] value = new byte[length];
        for (int offset = 0; offset < length; ) {
            final int count = in.read(value, offset, length - offset);
            if (count < 0) throw new EOFException("SOCKS truncated");
            offset += count;
        }
        return value;
    }

    /**
     * Close errors are swallowed because the timer task has no caller to report them to.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
