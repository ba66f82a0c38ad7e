package com.torsanex.app.diagnostics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/** Converts a throwable to closed low-cardinality diagnostic fields without reading its message. */
public final class SafeError {
    public enum Operation { connect, disconnect, native_start, native_stats, native_stop, naive_start,
        naive_stop, naive_io, policy_update, network_change, health_check, profile_load, profile_save,
        enrollment, update_check, update_download, update_install, app_crash }
    public enum Protocol { awg, naive, auto, unknown }
    public enum Type { timeout, tls, dns, io, validation, permission, cancelled, linkage, memory, runtime, other }

    private SafeError() { }

    /** Returns bounded low-cardinality evidence that can deduplicate incidents without reading messages. */
    public static Map<String, Object> fields(Operation op, Protocol protocol, Throwable error) {
        // Null arguments are rejected up front rather than producing partial fields.
        if (op == null || protocol == null || error == null) throw new IllegalArgumentException();
        Throwable current = error;
        // Identity set: throwables that override equals still count as distinct, and a cause seen
        // twice stops the walk.
        Set<Throwable> chain = Collections.newSetFromMap(new IdentityHashMap<>());
        MessageDigest frames = sha256();
        // Walks at most four causes; the error type comes from the last one inspected. Cyclic causes
        // stop the walk.
        for (int depth = 0, limit = 4; depth < limit && current != null && chain.add(current); depth++, current = current.getCause()) {
            update(frames, current.getClass().getName());
            StackTraceElement[] trace = current.getStackTrace();
            // Only the top 12 frames per throwable are hashed. Line numbers are included, so the
            // same call moved to another line changes the fingerprint.
            for (int i = 0, n = Math.min(trace.length, 12); i < n; i++) {
                update(frames, trace[i].getClassName());
                update(frames, trace[i].getMethodName());
                update(frames, Integer.toString(trace[i].getLineNumber()));
            }
            Throwable cause = current.getCause();
            // Breaking before the loop advances keeps current on the deepest inspected throwable
            // instead of null or a cause past the limit.
            if (cause == null || chain.contains(cause) || depth == limit - 1) break;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("operation", op.name());
        fields.put("protocol", protocol.name());
        fields.put("errorType", type(current == null ? error : current).name());
        // Fixed-size keys: the first 16 bytes of SHA-256 over the class name and the stack frames.
        fields.put("errorClass", hex(sha256().digest(error.getClass().getName().getBytes(StandardCharsets.UTF_8))));
        fields.put("errorFingerprint", hex(frames.digest()));
        return fields;
    }

    /**
     * Order matters: timeout, TLS and DNS exceptions are IOExceptions, and SecurityException and
     * IllegalArgumentException are RuntimeExceptions. They must be tested before io and runtime.
     */
    static Type type(Throwable error) {
        if (error instanceof SocketTimeoutException || error instanceof TimeoutException) return Type.timeout;
        if (error instanceof SSLException) return Type.tls;
        if (error instanceof UnknownHostException) return Type.dns;
        if (error instanceof InterruptedException || error instanceof CancellationException) return Type.cancelled;
        if (error instanceof SecurityException) return Type.permission;
        if (error instanceof GeneralSecurityException || error instanceof IllegalArgumentException) return Type.validation;
        if (error instanceof IOException) return Type.io;
        if (error instanceof OutOfMemoryError) return Type.memory;
        if (error instanceof LinkageError) return Type.linkage;
        if (error instanceof RuntimeException) return Type.runtime;
        return Type.other;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException missing) {
            // Android and the JVM are both required to provide SHA-256; fail loudly if this invariant breaks.
            throw new IllegalStateException(missing);
        }
    }

    private static void update(MessageDigest digest, String value) {
        // Each value is capped at 256 chars and followed by a zero byte, so "ab"+"c" and "a"+"bc"
        // hash differently.
        digest.update(value.substring(0, Math.min(value.length(), 256)).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(32);
        // Uses the first 16 digest bytes, two lowercase digits each with the leading zero kept:
        // 0x0f becomes "0f".
        for (int i = 0; i < 16; i++) {
            result.append(Character.forDigit((bytes[i] & 0xff) >>> 4, 16));
            result.append(Character.forDigit(bytes[i] & 0x0f, 16));
        }
        return result.toString();
    }
}
