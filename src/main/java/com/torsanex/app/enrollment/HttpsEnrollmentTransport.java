/*
 * Sends enrollment requests as HTTPS POSTs and returns the body of a 200 response. The constructor
 * accepts one to four base URIs, each https with a host and with no user info, query, fragment, or
 * path beyond "/". post resolves the endpoint against the first URI only, allows a fixed set of
 * /v1 paths with bounded bodies, and reads responses under size and time limits. A non-200 status
 * surfaces as HttpFailure carrying the code, and any other I/O error becomes one generic
 * IOException.
 */
package com.torsanex.app.enrollment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsEnrollmentTransport implements EnrollmentClient.Transport {
    public interface ConnectionFactory { HttpsURLConnection open(URL url) throws IOException; }
    /**
     * Carries the HTTP status to callers; it is the only exception post rethrows unchanged.
     */
    public static final class HttpFailure extends IOException { public final int statusCode; private HttpFailure(int status) { super("enrollment HTTP request rejected"); statusCode = status; } }
    private final List<URI> endpoints; private final ConnectionFactory connections;
    /**
     * The cast holds because the constructor admits only https URIs.
     */
    public HttpsEnrollmentTransport(List<URI> endpoints) { this(endpoints, url -> (HttpsURLConnection) url.openConnection()); }
    public HttpsEnrollmentTransport(List<URI> endpoints, ConnectionFactory connections) {
        if (connections == null) throw Wire.invalid();
        if (endpoints == null || endpoints.isEmpty() || endpoints.size() > 4) throw Wire.invalid();
        List<URI> safe = new ArrayList<>();
        for (URI endpoint : endpoints) {
            if (endpoint == null || !"https".equals(endpoint.getScheme()) || endpoint.getHost() == null
                    || endpoint.getUserInfo() != null || endpoint.getQuery() != null
                    || endpoint.getFragment() != null || (!endpoint.getPath().isEmpty() && !"/".equals(endpoint.getPath()))
                    || endpoint.getPort() == 0 || endpoint.getPort() > 65535) throw Wire.invalid();
            safe.add(endpoint);
        }
        this.endpoints = Collections.unmodifiableList(safe); this.connections = connections;
    }
    public List<URI> configuredEndpoints() { return endpoints; }
    static void validateRequest(String endpoint, byte[] body) {
        // The optional /challenge suffix applies only to diagnostics; for example,
        // /v1/diagnostics/challenge passes and /v1/status/challenge does not.
        if (endpoint == null || body == null || !endpoint.matches("/v1/(challenge|enroll|status|manifest|telemetry|quota|naive|diagnostics(?:/challenge)?)") || body.length > Wire.MAX_REQUEST) throw Wire.invalid();
    }
    @Override public byte[] post(String endpoint, byte[] body) throws IOException {
        validateRequest(endpoint, body); HttpsURLConnection connection = null;
        try {
            // A base with an empty or "/" path resolved against an absolute endpoint path gives
            // the host followed by /v1/…; the other configured URIs are exposed only through
            // configuredEndpoints.
            connection = connections.open(endpoints.get(0).resolve(endpoint).toURL());
            // Redirects are not followed, so a 3xx reply shows up as HttpFailure instead of a
            // request to another location.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000); connection.setUseCaches(false);
            connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/vnd.torsanex.v1");
            connection.setRequestProperty("Accept", "application/vnd.torsanex.v1"); connection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header and does not buffer the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // The catch below rethrows HttpFailure as it is, while any other IOException,
            // including the content check on the next line, is replaced by a generic message.
            int code = connection.getResponseCode(); if (code != 200) throw new HttpFailure(code);
            // A missing Content-Length reports -1 and passes here; readBounded still enforces the
            // cap while reading.
            if (!"application/vnd.torsanex.v1".equals(connection.getContentType()) || connection.getContentLengthLong() > Wire.MAX_RESPONSE) throw new IOException("enrollment response rejected");
            try (InputStream input = connection.getInputStream()) { return readBounded(input); }
        } catch (HttpFailure failure) { throw failure; } catch (IOException failure) { throw new IOException("enrollment transport unavailable"); }
        finally { if (connection != null) connection.disconnect(); }
    }
    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[2048];
        // A ten-second overall deadline on top of the per-read timeout, checked only after each
        // read returns.
        long deadline = System.nanoTime() + 10_000_000_000L; int read;
        while ((read = input.read(buffer)) != -1) {
            // Size is checked before appending, so the buffer never exceeds Wire.MAX_RESPONSE; an
            // interrupt also aborts the read.
            if (output.size() + read > Wire.MAX_RESPONSE || System.nanoTime() > deadline || Thread.currentThread().isInterrupted()) throw new IOException("enrollment response rejected");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
