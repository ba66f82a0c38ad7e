// Stand-in for the control plane's app releases: the signed latest release per channel and its artifact, downloadable in ranges.
package stub.controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /v1/releases/{channel}/latest (503 while nothing is published) and
 * GET /v1/releases/artifacts/{sha256}.apk, which honours "Range: bytes=N-" when If-Range names
 * the artifact's digest. The build's app-release.apk is published on "debug" as version 62.
 */
public final class Releases implements HttpHandler {
    private record Release(String channel, long versionCode, String versionName, long size,
            String sha256, String signer) { }

    private final ControlPlane plane;
    private final Map<String, Release> latest = new ConcurrentHashMap<>();
    private final Map<String, File> artifacts = new ConcurrentHashMap<>();
    /** When set, the next artifact answer breaks off after this many bytes. */
    public volatile long cutAfter = -1;
    /** When set, release documents are signed with this key instead of the control plane's. */
    public volatile PrivateKey forger;

    Releases(ControlPlane plane) {
        this.plane = plane;
        File apk = new File(System.getProperty("torsanex.controlplane.keys", "target"), "app-release.apk");
        try {
            if (apk.isFile()) publish("debug", apk, 62, "0.62");
        } catch (Exception unreadable) {
            throw new IllegalStateException(unreadable);
        }
    }

    /** Makes apk the channel's latest release; size, digest and signer are read from the file. */
    public void publish(String channel, File apk, long versionCode, String versionName) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha256 = ControlPlane.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        X509Certificate signer = signer(apk);
        if (signer == null) throw new IOException("unsigned release");
        artifacts.put(sha256, apk);
        latest.put(channel, new Release(channel, versionCode, versionName, bytes.length, sha256,
                ControlPlane.hex(MessageDigest.getInstance("SHA-256").digest(signer.getEncoded()))));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            plane.received.add(range == null ? path : path + " " + range);
            Matcher channel = Pattern.compile("/v1/releases/(debug|release)/latest").matcher(path);
            Matcher artifact = Pattern.compile("/v1/releases/artifacts/([a-f0-9]{64})\\.apk").matcher(path);
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (channel.matches()) {
                Release release = latest.get(channel.group(1));
                if (release == null) {
                    exchange.sendResponseHeaders(503, -1);
                    return;
                }
                long now = System.currentTimeMillis() / 1000L;
                RoutingCatalogs.send(exchange, "application/vnd.torsanex.apk.v1",
                        RoutingCatalogs.sign(plane, forger, "nordval.apk.v1\n", ControlPlane.encode(
                        "schema", "1", "audience", ControlPlane.AUDIENCE, "channel", release.channel,
                        "package", "debug".equals(release.channel) ? "com.torsanex.app.debug" : "com.torsanex.app",
                        "version_code", Long.toString(release.versionCode), "version_name", release.versionName,
                        "issued", Long.toString(now), "expires", Long.toString(now + 86_400),
                        "apk_size", Long.toString(release.size), "apk_sha256", release.sha256,
                        "signer_sha256", release.signer,
                        "apk_path", "/v1/releases/artifacts/" + release.sha256 + ".apk")));
            } else if (artifact.matches() && artifacts.containsKey(artifact.group(1))) {
                artifact(exchange, artifact.group(1), range);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private void artifact(HttpExchange exchange, String sha256, String range) throws IOException {
        // The file is read as it is now, so a file changed since publishing no longer matches.
        byte[] bytes = Files.readAllBytes(artifacts.get(sha256).toPath());
        Matcher from = Pattern.compile("bytes=([0-9]{1,12})-").matcher(range == null ? "" : range);
        // A range counts only for the same entity (If-Range names its digest); otherwise all of it.
        int offset = from.matches() && ("\"" + sha256 + "\"").equals(exchange.getRequestHeaders()
                .getFirst("If-Range")) && Long.parseLong(from.group(1)) < bytes.length
                ? Integer.parseInt(from.group(1)) : 0;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("ETag", "\"" + sha256 + "\"");
        if (offset > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + offset + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, bytes.length - offset);
        long cut = cutAfter;
        cutAfter = -1;
        exchange.getResponseBody().write(bytes, offset,
                cut < 0 ? bytes.length - offset : (int) Math.min(cut, bytes.length - offset));
        // A cut answer is flushed and the connection dropped short of its declared length.
        exchange.getResponseBody().flush();
    }

    /** The one v1 (JAR) signer that every entry verifies against, or null. */
    public static X509Certificate signer(File apk) throws IOException {
        Set<Certificate> signers = new HashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the entry checks its digest; a mismatch throws SecurityException.
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                CodeSigner[] found = entry.getCodeSigners();
                if (found == null || found.length != 1) return null;
                signers.add(found[0].getSignerCertPath().getCertificates().get(0));
            }
        }
        return signers.size() == 1 ? (X509Certificate) signers.iterator().next() : null;
    }
}
