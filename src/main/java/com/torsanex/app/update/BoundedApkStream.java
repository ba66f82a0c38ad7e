/*
 * Streams bytes to an output while counting and hashing them, then fails unless both the count and
 * the SHA-256 match exactly. The public entry uses System.nanoTime and a ten-minute limit, while
 * the package-private overload takes the clock and the limit as arguments. The time budget and the
 * interrupt flag are checked before and after each read and again after EOF. sha256 hashes an
 * in-memory array using the same lowercase hex form that the comparison uses.
 */
package com.torsanex.app.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.LongSupplier;

/** Copies untrusted APK bytes to an output stream and verifies both exact size and SHA-256. */
public final class BoundedApkStream {

    /**
     * 128 MiB, i.e. 134,217,728 bytes; ResumableApkDownload uses the same limit.
     */
    public static final long MAX_APK_BYTES = 128L * 1024 * 1024;
    /**
     * 600,000,000,000 ns, i.e. ten minutes for the whole copy.
     */
    private static final long MAX_COPY_NANOS = 10L * 60 * 1_000_000_000L;

    private BoundedApkStream() {}

    public static void copyAndVerify(InputStream input, OutputStream output,
                                     long expectedSize, String expectedSha256) throws IOException {
        copyAndVerify(input, output, expectedSize, expectedSha256,
                System::nanoTime, MAX_COPY_NANOS);
    }

    static void copyAndVerify(InputStream input, OutputStream output,
                              long expectedSize, String expectedSha256,
                              LongSupplier nanoClock,
                              long maxCopyNanos) throws IOException {
        // The hash must be 64 lowercase hex characters because it is later compared with hex()
        // output by exact string equality.
        if (input == null || output == null || expectedSize < 1
                || expectedSize > MAX_APK_BYTES || expectedSha256 == null
                || !expectedSha256.matches("[a-f0-9]{64}")
                || nanoClock == null || maxCopyNanos < 1) {
            throw rejected();
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        long read = 0;
        byte[] buffer = new byte[32_768];
        long started = nanoClock.getAsLong();
        while (true) {
            checkActive(nanoClock, started, maxCopyNanos);
            int count = input.read(buffer);
            if (count == -1) break;
            checkActive(nanoClock, started, maxCopyNanos);
            if (count == 0) continue;
            // Written as a subtraction so read + count cannot overflow; with expectedSize 100,
            // read 90 and count 20, 90 > 80 rejects before writing, so the output never receives
            // more than expectedSize bytes.
            if (read > expectedSize - count) throw rejected();
            output.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            read += count;
        }
        checkActive(nanoClock, started, maxCopyNanos);
        // A short stream passes the loop and is caught here by the size check, just as a
        // wrong-content stream is caught by the digest check.
        if (read != expectedSize || !hex(digest.digest()).equals(expectedSha256)) {
            throw rejected();
        }
    }

    private static void checkActive(LongSupplier nanoClock,
                                    long started, long maxCopyNanos) throws IOException {
        if (nanoClock.getAsLong() - started >= maxCopyNanos
                || Thread.currentThread().isInterrupted()) {
            throw rejected();
        }
    }

    static String sha256(byte[] value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Two lowercase digits per byte, high nibble first; for 0x0A, forDigit(0,16) and
     * forDigit(10,16) give "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(Character.forDigit((value & 0xff) >>> 4, 16));
            result.append(Character.forDigit(value & 0x0f, 16));
        }
        return result.toString();
    }

    private static IOException rejected() {
        return new IOException("APK download rejected");
    }
}
