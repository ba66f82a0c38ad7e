// Stand-in for the AmneziaWG library's InetEndpoint: "host:port" or "[IPv6]:port", host kept as written.
package org.amnezia.awg.config;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static InetEndpoint parse(String text) {
        int colon = text.lastIndexOf(':');
        String host = colon < 0 ? "" : text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        else if (host.indexOf(':') >= 0) throw new IllegalArgumentException("IPv6 endpoint needs brackets");
        // Bad text throws unchecked exceptions here, while the library's InetEndpoint.parse throws
        // a checked ParseException.
        int port = Integer.parseInt(text.substring(colon + 1));
        if (host.isEmpty() || port < 0 || port > 65535) throw new IllegalArgumentException("invalid endpoint");
        return new InetEndpoint(host, port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }
}
