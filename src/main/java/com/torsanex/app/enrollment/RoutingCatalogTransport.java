/*
 * Builds a fixed routing URL from a checked HTTPS origin and downloads it once per fetch call,
 * returning the raw body bytes for verification by RoutingCatalogVerifier. The constructor rejects
 * origins carrying credentials, a query, a fragment, a non-root path or a bad port. fetch opens
 * one connection with redirects and caching off, checks status, declared length and media type,
 * then reads through readBounded. Size limits come from RoutingCatalogVerifier.MAX_ENVELOPE, so
 * the transport never returns more bytes than the verifier will accept.
 */
package com.torsanex.app.enrollment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/** Fixed HTTPS GET for the shared signed routing-catalog channel. */
public final class RoutingCatalogTransport {
    private final URI endpoint;

    public RoutingCatalogTransport(URI origin) {
        if (origin == null || !"https".equals(origin.getScheme()) || origin.getHost() == null
                || origin.getUserInfo() != null || origin.getQuery() != null
                || origin.getFragment() != null
                || (!origin.getPath().isEmpty() && !"/".equals(origin.getPath()))
                || origin.getPort() == 0 || origin.getPort() > 65535)
            throw new IllegalArgumentException("routing origin rejected");
        // Resolving an absolute path replaces the origin's path, so an empty path and "/" both
        // yield the same endpoint.
        endpoint = origin.resolve("/v1/routing");
    }

    public byte[] fetch() throws IOException {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) endpoint.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept",
                    "application/vnd.torsanex.v1");
            // getContentLengthLong returns -1 when no length is sent, which passes here, and
            // readBounded then enforces the cap while reading; the media type must match exactly,
            // so added parameters fail.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong()
                    > RoutingCatalogVerifier.MAX_ENVELOPE
                    || !"application/vnd.torsanex.v1".equals(connection.getContentType()))
                throw new IOException();
            try (InputStream input = connection.getInputStream()) {
                return readBounded(input);
            }
        } catch (IOException error) {
            // Every failure, including those from readBounded, leaves with this one generic
            // message.
            throw new IOException("routing catalog unavailable");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        long started = System.nanoTime();
        while ((read = input.read(buffer)) != -1) {
            // Checked after each read returns, so a single stalled read is limited by the 5 s read
            // timeout rather than this 10 s total; e.g. with 522240 bytes held only 2048 more fit,
            // so a 4096-byte chunk fails.
            if (read > RoutingCatalogVerifier.MAX_ENVELOPE - output.size()
                    || System.nanoTime() - started > 10_000_000_000L
                    || Thread.currentThread().isInterrupted())
                throw new IOException("routing response rejected");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
