// Stand-in for the Naive lease server's proxy: TLS for one domain, HTTP CONNECT only with Basic credentials it is told are valid.
package stub.controlplane;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NaiveProxy {
    private static final char[] STORE_PASSWORD = "naive".toCharArray();

    private final String domain;
    private final Predicate<String[]> credentials;
    private ServerSocket server;

    /** credentials receives {username, password} of each CONNECT. */
    public NaiveProxy(String domain, Predicate<String[]> credentials) {
        this.domain = domain;
        this.credentials = credentials;
    }

    /**
     * Listens on 127.0.0.1 with a fresh self-signed certificate for the domain, written as PEM to
     * the file SSL_CERT_FILE names: that is where the OpenSSL-based Naive stand-in looks for trust.
     */
    public synchronized void start() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        byte[] der = selfSigned(keys);
        String trust = System.getenv("SSL_CERT_FILE");
        if (trust != null) {
            Path path = Path.of(trust);
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n");
        }
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("proxy", keys.getPrivate(), STORE_PASSWORD, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "naive-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized int port() {
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (server != null) server.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "naive-proxy-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException stopped) {
            // The listener was closed by stop.
        }
    }

    private void serve(Socket client) {
        try {
            String[] lines = readHead(client.getInputStream()).split("\r\n");
            String[] request = lines[0].split(" ");
            String[] presented = null;
            for (String line : lines) {
                if (line.regionMatches(true, 0, "Proxy-Authorization: Basic ", 0, 27)) {
                    presented = new String(Base64.getDecoder().decode(line.substring(27).trim()),
                            StandardCharsets.UTF_8).split(":", 2);
                }
            }
            OutputStream out = client.getOutputStream();
            if (!"CONNECT".equals(request[0]) || request.length < 2) {
                reply(client, "405 Method Not Allowed");
                return;
            }
            if (presented == null || presented.length != 2 || !credentials.test(presented)) {
                reply(client, "407 Proxy Authentication Required");
                return;
            }
            int colon = request[1].lastIndexOf(':');
            Socket target;
            try {
                target = new Socket(request[1].substring(0, colon).replace("[", "").replace("]", ""),
                        Integer.parseInt(request[1].substring(colon + 1)));
            } catch (IOException | RuntimeException unreachable) {
                reply(client, "502 Bad Gateway");
                return;
            }
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> pump(target, client), "naive-proxy-pump");
            back.setDaemon(true);
            back.start();
            pump(client, target);
        } catch (IOException | RuntimeException failure) {
            close(client);
        }
    }

    private static void reply(Socket client, String status) throws IOException {
        try (client) {
            client.getOutputStream().write(
                    ("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Copies one direction; either side ending closes both. */
    private static void pump(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // Either side closing ends the tunnel.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (head.size() < 8192) {
            int next = in.read();
            if (next < 0) throw new IOException("request head truncated");
            head.write(next);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IOException("request head too long");
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /** A v3 certificate for the domain (CN and DNS subjectAltName), signed with its own key. */
    private byte[] selfSigned(KeyPair keys) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)),
                der(0x0C, domain.getBytes(StandardCharsets.US_ASCII)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30,
                der(0x17, utc.format(new Date(now - 3_600_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] altName = der(0xA3, der(0x30, der(0x30, der(0x06, bytes(0x55, 0x1D, 0x11)),
                der(0x04, der(0x30, der(0x82, domain.getBytes(StandardCharsets.US_ASCII)))))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, bytes(2))),
                der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, name, validity, name,
                keys.getPublic().getEncoded(), altName);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.writeBytes(part);
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length >= 256) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 128) {
            out.write(0x81);
        }
        out.write(length);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int index = 0; index < values.length; index++) result[index] = (byte) values[index];
        return result;
    }
}
