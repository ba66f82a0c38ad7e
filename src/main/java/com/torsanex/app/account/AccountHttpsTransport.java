/*
 * Carries the account client's request bodies over HTTPS to one origin, accepting only the
 * challenge and account paths and bodies of at most 8192 bytes. A non-200 status becomes a Failure
 * holding the status and an error code, taken from a whitelisted error body or defaulting to
 * "unavailable", which AccountClient reads to decide whether to enroll and retry. Other I/O errors
 * are replaced by a generic IOException, and a 200 reply must have the expected content type and
 * is read under a size cap and a time limit.
 */
package com.torsanex.app.account;

import com.torsanex.app.enrollment.EnrollmentClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** HTTPS transport limited to fixed account POST paths on one origin. */
public final class AccountHttpsTransport implements EnrollmentClient.Transport {
    private final URI origin;

    public AccountHttpsTransport(URI origin) {
        // The origin must use https with a host and no user info, query or fragment, and have an
        // empty or "/" path; an unspecified port (-1) passes, while 0 and values above 65535 fail.
        if (origin == null || !"https".equals(origin.getScheme()) || origin.getHost() == null ||
                origin.getUserInfo() != null || origin.getQuery() != null || origin.getFragment() != null ||
                (!origin.getPath().isEmpty() && !"/".equals(origin.getPath())) ||
                origin.getPort() == 0 || origin.getPort() > 65535) {
            throw AccountClient.invalid();
        }
        this.origin = origin;
    }

    @Override
    public byte[] post(String path, byte[] request) throws IOException {
        if ((!"/v1/challenge".equals(path) && !"/v1/account".equals(path)) || request == null ||
                request.length > 8192) {
            throw AccountClient.invalid();
        }
        HttpsURLConnection connection = null;
        try {
            // Resolving an absolute path replaces the origin's path, so only these two URLs are
            // ever reached.
            connection = (HttpsURLConnection) origin.resolve(path).toURL().openConnection();
            // Redirects are not followed, so a 3xx arrives as a non-200 status and becomes a
            // Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/vnd.torsanex.v1");
            connection.setRequestProperty("Accept", "application/vnd.torsanex.v1");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                String code = "unavailable";
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        String body = new String(read(error, 256), StandardCharsets.US_ASCII);
                        // At most 256 bytes are read, and the body must be exactly "error=" plus a
                        // listed code plus a newline; substring drops the six-character prefix and
                        // the newline, so "error=not_enrolled\n" yields "not_enrolled".
                        if (body.matches("error=(not_enrolled|link_code_rejected|link_unavailable|"
                                + "link_conflict|account_not_linked|account_device_limit|"
                                + "account_rate_limited|promo_unavailable)\\n")) {
                            code = body.substring(6, body.length() - 1);
                        }
                    }
                }
                throw new Failure(status, code);
            }
            // A length of -1, meaning unknown, passes here; read still caps the body at 8192
            // bytes.
            if (!"application/vnd.torsanex.v1".equals(connection.getContentType()) ||
                    connection.getContentLengthLong() > 8192) {
                throw new IOException("account response rejected");
            }
            try (InputStream input = connection.getInputStream()) {
                return read(input, 8192);
            }
        } catch (Failure e) {
            throw e;
        } catch (IOException e) {
            throw new IOException("account transport unavailable");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Checked only after each read returns, so a single blocked read is bounded by the
        // connection's read timeout rather than this deadline.
        long deadline = System.nanoTime() + 10_000_000_000L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Rejects when the total would exceed the limit; with a limit of 256, 200 bytes held
            // and a 100-byte chunk, the read fails.
            if (bytes.size() + count > limit || System.nanoTime() > deadline ||
                    Thread.currentThread().isInterrupted()) {
                throw new IOException("account response rejected");
            }
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * Carries the HTTP status and the parsed error code for callers that branch on them.
     */
    public static final class Failure extends IOException {
        public final int status;
        public final String code;
        Failure(int status, String code) {
            super("account request rejected");
            this.status = status;
            this.code = code;
        }
    }
}
