/*
 * Fetches a channel's release manifest and downloads the APK it names, always from one HTTPS
 * origin built from a provisioned URL. The constructor reduces that URL to scheme, host and port,
 * and open() resolves every request path against it with redirects and caches off and fixed
 * timeouts. fetchLatest returns the raw manifest bytes, capped in size and in total read time, and
 * maps HTTP 503 to NoPublicationException so a caller can tell "nothing published" apart from a
 * failure. download gives ResumableApkDownload a source that opens one GET per attempt, asking for
 * a byte range when resuming. Ownership of that connection passes into the returned Response.
 */
package com.torsanex.app.update;

import com.torsanex.app.enrollment.ApkUpdateVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

public final class ApkUpdateTransport {

    /**
     * Thrown only by fetchLatest when the server answers 503; the private constructor keeps
     * creation inside this class, and being a distinct subtype lets callers catch it separately
     * from the generic transport IOException.
     */
    public static final class NoPublicationException extends IOException {
        private NoPublicationException() { super("APK update not published"); }
    }

    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * 30 seconds in nanoseconds, a cap on the whole manifest read, so a server that sends a few
     * bytes just within READ_TIMEOUT_MS each time is still stopped.
     */
    private static final long MANIFEST_READ_NANOS = 30_000_000_000L;
    private final URI origin;

    public ApkUpdateTransport(URI provisionedEnrollmentUrl) {
        if (provisionedEnrollmentUrl == null || !"https".equals(provisionedEnrollmentUrl.getScheme())
                || provisionedEnrollmentUrl.getHost() == null || provisionedEnrollmentUrl.getUserInfo() != null
                || provisionedEnrollmentUrl.getPath() != null && !provisionedEnrollmentUrl.getPath().isEmpty()
                        && !"/".equals(provisionedEnrollmentUrl.getPath())
                || provisionedEnrollmentUrl.getQuery() != null || provisionedEnrollmentUrl.getFragment() != null
                || provisionedEnrollmentUrl.getPort() == 0 || provisionedEnrollmentUrl.getPort() > 65_535) {
            throw new IllegalArgumentException("APK update origin rejected");
        }
        try {
            // Rebuilding from host and port alone keeps nothing else from the provisioned URL in
            // later requests; a port of -1 leaves the https default.
            origin = new URI("https", null, provisionedEnrollmentUrl.getHost(),
                    provisionedEnrollmentUrl.getPort(), "/", null, null);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("APK update origin rejected");
        }
    }

    public byte[] fetchLatest(String channel) throws IOException, NoPublicationException {
        // The channel is concatenated into the request path, so only the two literal values are
        // allowed through.
        if (!"debug".equals(channel) && !"release".equals(channel)) {
            throw new IllegalArgumentException("APK update channel rejected");
        }
        HttpsURLConnection connection = null;
        try {
            connection = open("/v1/releases/" + channel + "/latest");
            connection.setRequestProperty("Accept", "application/vnd.torsanex.apk.v1");
            int status = connection.getResponseCode();
            if (status == 503) {
                throw new NoPublicationException();
            }
            // An undeclared length (-1) passes this check; readManifest then enforces the same
            // limit on the bytes actually read.
            if (status != 200 || connection.getContentLengthLong() > ApkUpdateVerifier.MAX_ENVELOPE_BYTES) {
                throw rejected();
            }
            try (InputStream input = connection.getInputStream()) {
                return readManifest(input);
            }
        } catch (NoPublicationException exception) {
            throw exception;
        } catch (IOException failure) {
            throw new IOException("APK update transport unavailable", failure);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The destination must already exist as a regular file; any content shorter than the release
     * size is treated as a partial transfer and resumed from its current length.
     */
    public void download(ApkUpdateVerifier.VerifiedRelease release, File emptyDestination) throws IOException {
        if (release == null || emptyDestination == null || !emptyDestination.isFile()) {
            throw rejected();
        }
        // The lambda is the Source, called once per attempt with the file's current length as the
        // offset.
        ResumableApkDownload.download(emptyDestination, release.apkSize, release.apkSha256, offset -> {
            HttpsURLConnection connection = open(release.apkPath);
            boolean transferred = false;
            try {
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                connection.setRequestProperty("Accept-Encoding", "identity");
                // The If-Range validator is the expected SHA-256 in quotes; under standard HTTP
                // semantics a server whose tag differs sends the full body with 200, which
                // ResumableApkDownload then writes from the start.
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    connection.setRequestProperty("If-Range", "\"" + release.apkSha256 + "\"");
                }
                int status = connection.getResponseCode();
                long declaredLength = connection.getContentLengthLong();
                // Size and hash are checked on the raw bytes, so any status other than 200 or 206,
                // an unknown length, or a non-identity content encoding is refused before reading.
                if (status != 200 && status != 206 || declaredLength < 0
                        || connection.getContentEncoding() != null
                        && !"identity".equalsIgnoreCase(connection.getContentEncoding())) {
                    throw rejected();
                }
                String range = connection.getHeaderField("Content-Range");
                InputStream stream = connection.getInputStream();
                ResumableApkDownload.Response response = new ResumableApkDownload.Response(status,
                        declaredLength, range, stream, () -> connection.disconnect());
                // From here on the Response owns the connection and disconnects it on close; the
                // flag makes the finally disconnect only when something failed before that
                // handoff.
                transferred = true;
                return response;
            } finally {
                if (!transferred) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Paths must be absolute with no query or fragment so that resolving against the origin
     * changes only the path, and requests are refused while a process-wide CookieHandler is
     * installed, since HttpURLConnection would use it for cookies.
     */
    private HttpsURLConnection open(String absolutePath) throws IOException {
        if (absolutePath == null || !absolutePath.startsWith("/")
                || absolutePath.indexOf('?') >= 0 || absolutePath.indexOf('#') >= 0
                || CookieHandler.getDefault() != null) {
            throw rejected();
        }
        // Resolving an absolute path replaces only the path of the origin; the cast holds because
        // the constructor only builds https origins.
        HttpsURLConnection connection = (HttpsURLConnection) origin.resolve(absolutePath).toURL().openConnection();
        // With redirects off, a 3xx reaches the status checks and is rejected instead of being
        // followed to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * Reads to EOF into memory, checking the deadline and interrupt flag before and after each
     * read, skipping empty reads, and rejecting once the running total would exceed
     * MAX_ENVELOPE_BYTES.
     */
    private static byte[] readManifest(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
        byte[] buffer = new byte[1024];
        long deadline = System.nanoTime() + MANIFEST_READ_NANOS;
        while (true) {
            checkManifestRead(deadline);
            int count = input.read(buffer);
            if (count == -1) {
                checkManifestRead(deadline);
                return output.toByteArray();
            }
            checkManifestRead(deadline);
            if (count == 0) {
                continue;
            }
            if (output.size() + count > ApkUpdateVerifier.MAX_ENVELOPE_BYTES || count < 0) {
                throw rejected();
            }
            output.write(buffer, 0, count);
        }
    }

    private static void checkManifestRead(long deadline) throws IOException {
        // Comparing by subtraction stays correct across nanoTime wraparound; isInterrupted() only
        // reads the flag and leaves it set.
        if (System.nanoTime() - deadline >= 0L || Thread.currentThread().isInterrupted()) {
            throw rejected();
        }
    }

    private static IOException rejected() {
        return new IOException("APK update transport unavailable");
    }
}
