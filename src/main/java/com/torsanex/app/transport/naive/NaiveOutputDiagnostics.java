/*
 * Scans chunks of process output for upstream error names such as ERR_CONNECTION_REFUSED and tells
 * a reporter about each recognised one the first time it appears. accept collects a run of
 * letters, digits and underscores across calls, and any other byte, or end(), closes the run so
 * finish() can compare it with the Code names. The token buffer, length and oversized flag carry
 * over between calls, so one instance should be fed one stream in order, with end() called when it
 * closes so a trailing name is not lost.
 */
package com.torsanex.app.transport.naive;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

/**
 * Extracts bounded upstream diagnostic codes from a process output byte
 * stream and reports each known code at most once.
 */
public final class NaiveOutputDiagnostics {
    /** Known upstream error codes and the failure each maps to. */
    public enum Code {
        ERR_CERT_AUTHORITY_INVALID(CertificateAuthorityFailure::new),
        ERR_CERT_COMMON_NAME_INVALID(CertificateNameFailure::new),
        ERR_CERT_DATE_INVALID(CertificateDateFailure::new),
        ERR_PROXY_CERTIFICATE_INVALID(CertificateFailure::new),
        ERR_SSL_PROTOCOL_ERROR(TlsProtocolFailure::new),
        ERR_SSL_VERSION_OR_CIPHER_MISMATCH(TlsProtocolFailure::new),
        ERR_TUNNEL_CONNECTION_FAILED(TunnelRejectedFailure::new),
        ERR_PROXY_CONNECTION_FAILED(ProxyConnectionFailure::new),
        ERR_PROXY_AUTH_REQUESTED(AuthenticationFailure::new),
        ERR_INVALID_AUTH_CREDENTIALS(AuthenticationFailure::new),
        ERR_NAME_NOT_RESOLVED(NameResolutionFailure::new),
        ERR_CONNECTION_TIMED_OUT(ProxyTimeoutFailure::new),
        ERR_TIMED_OUT(ProxyTimeoutFailure::new),
        ERR_CONNECTION_REFUSED(ConnectionRefusedFailure::new),
        ERR_CONNECTION_RESET(ConnectionResetFailure::new),
        ERR_HTTP2_PROTOCOL_ERROR(Http2Failure::new),
        ERR_HTTP2_PING_FAILED(Http2Failure::new),
        ERR_HTTP2_COMPRESSION_ERROR(Http2Failure::new),
        ERR_INSUFFICIENT_RESOURCES(ResourceFailure::new);

        private final Supplier<IOException> failure;

        Code(Supplier<IOException> failure) {
            this.failure = failure;
        }

        /**
         * Builds a new exception on every call; several codes share a type, e.g. both timeout
         * codes give ProxyTimeoutFailure.
         */
        public IOException failure() {
            return failure.get();
        }
    }


    /**
     * These carry no message, so the class alone names the failure; TLS and certificate types
     * extend SSLException and the others the nearest java.net type, so catch blocks for those
     * standard types still handle them.
     */
    public static final class AuthenticationFailure extends IOException {}
    public static final class ProxyConnectionFailure extends IOException {}
    public static final class TunnelRejectedFailure extends IOException {}
    public static final class ResourceFailure extends IOException {}
    public static final class Http2Failure extends IOException {}
    public static final class ConnectionResetFailure
        extends IOException {}
    public static final class ConnectionRefusedFailure
        extends ConnectException {}
    public static final class ProxyTimeoutFailure
        extends SocketTimeoutException {}
    public static final class NameResolutionFailure
        extends UnknownHostException {}

    public static final class TlsProtocolFailure extends SSLException {
        TlsProtocolFailure() { super("Naive TLS protocol"); }
    }

    public static final class CertificateFailure extends SSLException {
        CertificateFailure() { super("Naive proxy certificate"); }
    }

    public static final class CertificateDateFailure extends SSLException {
        CertificateDateFailure() { super("Naive certificate date"); }
    }

    public static final class CertificateNameFailure
        extends SSLException {
        CertificateNameFailure() { super("Naive certificate name"); }
    }

    public static final class CertificateAuthorityFailure
        extends SSLException {
        CertificateAuthorityFailure() {
            super("Naive certificate authority");
        }
    }

    /**
     * Holds at most 80 bytes of the current run; a longer run is flagged oversized and never
     * matches, even if its first 80 bytes would.
     */
    private final byte[] token = new byte[80];
    /**
     * A code already in this set is still matched later in the stream but not reported again.
     */
    private final EnumSet<Code> reported = EnumSet.noneOf(Code.class);
    private final Consumer<Code> reporter;
    private int length;
    private boolean oversized;

    public NaiveOutputDiagnostics(Consumer<Code> reporter) {
        this.reporter = Objects.requireNonNull(reporter);
    }

    /**
     * Only the first count bytes are read, so a reused read buffer can be passed with the read's
     * return value.
     */
    public void accept(byte[] bytes, int count) {
        if (count < 0 || count > bytes.length) {
            throw new IllegalArgumentException("diagnostic input bound");
        }
        for (int index = 0; index < count; index++) {
            int value = bytes[index] & 0xff;
            boolean tokenByte = value >= 'A' && value <= 'Z'
                || value >= 'a' && value <= 'z'
                || value >= '0' && value <= '9'
                || value == '_';
            if (tokenByte) {
                // An 81-byte run drops its last byte and is rejected at finish instead of being
                // truncated into a false match.
                if (length == token.length) oversized = true;
                else token[length++] = (byte) value;
            } else finish();
        }
    }

    public void end() {
        finish();
    }

    private void finish() {
        Code selected = null;
        // Only runs of at least four bytes beginning with ERR_ are compared, so ordinary words
        // skip the loop.
        if (!oversized && length >= 4 && token[0] == 'E' && token[1] == 'R'
            && token[2] == 'R' && token[3] == '_') {
            for (Code candidate : Code.values()) {
                String name = candidate.name();
                // Lengths must be equal, so with the byte loop below the match is exact: a 13-byte
                // token is compared only with 13-character names such as ERR_TIMED_OUT.
                if (name.length() != length) continue;
                int position = 0;
                while (position < length
                    && name.charAt(position) == token[position]) position++;
                if (position == length) {
                    selected = candidate;
                    break;
                }
            }
        }
        // State is reset before reporting, so a reporter that throws still leaves the scanner
        // ready for the next run.
        Arrays.fill(token, (byte) 0);
        length = 0;
        oversized = false;
        if (selected != null && reported.add(selected)) {
            // Reporter runtime exceptions and linkage errors are swallowed so scanning continues;
            // the code still counts as reported.
            try { reporter.accept(selected); }
            catch (RuntimeException | LinkageError ignored) {
                // Reporter failures are ignored.
            }
        }
    }
}
