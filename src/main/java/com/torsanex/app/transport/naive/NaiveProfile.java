/*
 * Holds validated settings for an HTTPS/h2 endpoint together with owned copies of the username and
 * password. `fromServerValues` is the only way to build one. It checks the protocol strings,
 * domain syntax, ports, credential content and an optional pinned IPv4. If any check fails after
 * copying has begun, it zeroes the copies already made. While the profile is open, credentials
 * leave only as fresh clones; `close` zeroes the stored arrays and makes later copies throw.
 */
package com.torsanex.app.transport.naive;

import java.util.Arrays;
import java.util.Objects;

public final class NaiveProfile implements AutoCloseable {
    public static final String TRANSPORT_HTTPS = "https";
    public static final String APPLICATION_PROTOCOL_H2 = "h2";
    /**
     * Used only in `toString` in this class.
     */
    public static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /**
     * Length limit per credential, counted in chars.
     */
    private static final int MAX_CREDENTIAL_CHARS = 1_024;

    private final String endpointDomain;
    private final int endpointPort;
    private final String pinnedIpv4;
    private final int localSocksPort;
    /**
     * Owned by the profile; both arrays are zeroed by close, under the object monitor.
     */
    private char[] username;
    private char[] password;
    /**
     * Set once by close and read under the same lock as the copy methods.
     */
    private boolean closed;

    private NaiveProfile(String endpointDomain, int endpointPort, char[] username,
                         char[] password, String pinnedIpv4, int localSocksPort) {
        this.endpointDomain = endpointDomain;
        this.endpointPort = endpointPort;
        this.username = username;
        this.password = password;
        this.pinnedIpv4 = pinnedIpv4;
        this.localSocksPort = localSocksPort;
    }

    public static NaiveProfile fromServerValues(String transport, String applicationProtocol,
                                                String endpointDomain, int endpointPort,
                                                char[] username, char[] password,
                                                String pinnedIpv4, int localSocksPort) {
        // Exact, case-sensitive match, so "HTTPS" is rejected.
        if (!TRANSPORT_HTTPS.equals(transport)) {
            throw new IllegalArgumentException("Naive transport must be https");
        }
        if (!APPLICATION_PROTOCOL_H2.equals(applicationProtocol)) {
            throw new IllegalArgumentException("Naive application protocol must be h2");
        }
        String checkedDomain = requireDnsDomain(endpointDomain);
        requirePort(endpointPort, "endpoint port");
        // The local SOCKS port must be 1024 or higher; for example, 1080 passes and 80 fails.
        if (localSocksPort < 1_024 || localSocksPort > 65_535) {
            throw new IllegalArgumentException("local SOCKS port must be between 1024 and 65535");
        }
        // Copied before the try; if this copy fails, nothing exists yet to zero.
        char[] checkedUsername = copyCredential(username, "username");
        char[] checkedPassword = null;
        try {
            checkedPassword = copyCredential(password, "password");
            // A null pin is stored as null; a non-null pin must be canonical dotted decimal.
            String checkedPin = pinnedIpv4 == null ? null : requireCanonicalIpv4(pinnedIpv4);
            return new NaiveProfile(checkedDomain, endpointPort, checkedUsername,
                    checkedPassword, checkedPin, localSocksPort);
        } catch (RuntimeException failure) {
            Arrays.fill(checkedUsername, '\0');
            if (checkedPassword != null) {
                Arrays.fill(checkedPassword, '\0');
            }
            throw failure;
        }
    }

    public String endpointDomain() {
        return endpointDomain;
    }

    public int endpointPort() {
        return endpointPort;
    }

    public String pinnedIpv4() {
        return pinnedIpv4;
    }

    public int localSocksPort() {
        return localSocksPort;
    }

    /**
     * Each call returns a new clone that the caller owns; the stored array stays inside the
     * profile.
     */
    synchronized char[] copyUsername() {
        requireOpen();
        return username.clone();
    }

    synchronized char[] copyPassword() {
        requireOpen();
        return password.clone();
    }

    synchronized void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Naive profile credentials are closed");
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        Arrays.fill(username, '\0');
        Arrays.fill(password, '\0');
        closed = true;
    }

    @Override
    public String toString() {
        // Credentials are never printed, and the pin is reported only as present or absent.
        return "NaiveProfile{https/h2, endpoint=" + endpointDomain + ':' + endpointPort
                + ", pinnedIpv4=" + (pinnedIpv4 == null ? "absent" : "present")
                + ", listen=" + LOOPBACK_ADDRESS + ':' + localSocksPort + ", credentials=redacted}";
    }

    /**
     * Rejects empty or over-1,024-char values, ISO control characters and unpaired surrogates. A
     * high surrogate followed by a low one is skipped as a pair, while a lone low surrogate fails.
     * The returned clone keeps the profile's copy apart from the caller's array.
     */
    private static char[] copyCredential(char[] value, String name) {
        Objects.requireNonNull(value, name);
        if (value.length == 0 || value.length > MAX_CREDENTIAL_CHARS) {
            throw new IllegalArgumentException(name + " length is invalid");
        }
        for (int index = 0; index < value.length; index++) {
            char character = value[index];
            if (Character.isISOControl(character)) {
                throw new IllegalArgumentException(name + " contains a control character");
            }
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) {
                    throw new IllegalArgumentException(name + " contains malformed Unicode");
                }
                index++;
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException(name + " contains malformed Unicode");
            }
        }
        return value.clone();
    }

    private static String requireDnsDomain(String value) {
        // Rejects names over 253 chars, surrounding whitespace and a trailing dot.
        if (value == null || value.length() > 253 || !value.equals(value.trim())
                || value.endsWith(".")) {
            throw new IllegalArgumentException("endpoint domain is invalid");
        }
        // The -1 limit keeps empty labels, so "a..b" yields an empty middle label that fails
        // below.
        String[] labels = value.split("\\.", -1);
        // A single label such as "localhost" is rejected.
        if (labels.length < 2) {
            throw new IllegalArgumentException("endpoint must be a DNS name, not an address");
        }
        boolean numericLabelsOnly = labels.length == 4;
        for (String label : labels) {
            // Each label must be 1 to 63 chars with no hyphen at either end.
            if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-'
                    || label.charAt(label.length() - 1) == '-') {
                throw new IllegalArgumentException("endpoint domain label is invalid");
            }
            for (int index = 0; index < label.length(); index++) {
                char character = label.charAt(index);
                boolean letter = (character >= 'a' && character <= 'z')
                        || (character >= 'A' && character <= 'Z');
                boolean digit = character >= '0' && character <= '9';
                if (!letter && !digit && character != '-') {
                    throw new IllegalArgumentException("endpoint domain must be ASCII DNS syntax");
                }
                if (!digit) {
                    numericLabelsOnly = false;
                }
            }
        }
        if (numericLabelsOnly) {
            throw new IllegalArgumentException("endpoint must remain a DNS name for TLS");
        }
        return value;
    }

    static String requireCanonicalIpv4(String value) {
        if (!value.equals(value.trim())) {
            throw new IllegalArgumentException("pinned IPv4 is invalid");
        }
        String[] octets = value.split("\\.", -1);
        if (octets.length != 4) {
            throw new IllegalArgumentException("pinned IPv4 is invalid");
        }
        for (String octet : octets) {
            // Capping the length at three digits keeps the parsed number at most 999, far from int
            // overflow.
            if (octet.isEmpty() || octet.length() > 3
                    || (octet.length() > 1 && octet.charAt(0) == '0')) {
                throw new IllegalArgumentException("pinned IPv4 is not canonical");
            }
            int number = 0;
            for (int index = 0; index < octet.length(); index++) {
                char character = octet.charAt(index);
                if (character < '0' || character > '9') {
                    throw new IllegalArgumentException("pinned IPv4 is invalid");
                }
                number = number * 10 + (character - '0');
            }
            if (number > 255) {
                throw new IllegalArgumentException("pinned IPv4 is invalid");
            }
        }
        return value;
    }

    /**
     * Shared range check, also used by the socket connector.
     */
    static void requirePort(int value, String name) {
        if (value < 1 || value > 65_535) {
            throw new IllegalArgumentException(name + " must be between 1 and 65535");
        }
    }
}
