/*
 * Downloads a file in up to three attempts, resuming from its current length. Each attempt asks
 * the Source for a response starting at that offset. A 200 with the full size is written from the
 * start, and a 206 whose length and Content-Range match exactly is appended. Received bytes are
 * flushed and synced even when an attempt fails, so the next attempt can pick up the new length.
 * The file's SHA-256 is checked before returning, and a mismatch empties the file.
 */
package com.torsanex.app.update;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class ResumableApkDownload {
    @FunctionalInterface interface Source {
        Response open(long offset) throws IOException;
    }

    /**
     * Holds the body stream and the means to disconnect; close always runs disconnect, even if
     * closing the body throws.
     */
    static final class Response implements Closeable {
        final int status;
        final long length;
        final String range;
        final InputStream body;
        final Runnable disconnect;

        Response(int status, long length, String range, InputStream body,
                 Runnable disconnect) {
            this.status = status;
            this.length = length;
            this.range = range;
            this.body = body;
            this.disconnect = disconnect;
        }

        @Override public void close() throws IOException {
            try {
                body.close();
            } finally {
                disconnect.run();
            }
        }
    }

    static void download(File file, long size, String sha256,
                         Source source) throws IOException {
        if (size < 1 || size > BoundedApkStream.MAX_APK_BYTES
                || !sha256.matches("[a-f0-9]{64}")
                || !file.isFile()) {
            throw rejected();
        }
        // A file longer than the expected size cannot be a prefix of it, so it is emptied and the
        // transfer starts over.
        if (file.length() > size) truncate(file);
        IOException last = null;
        // Each failure is caught below and the loop retries, with the last exception rethrown
        // after the third attempt.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw rejected();
            try {
                long offset = file.length();
                // A complete file may remain from an earlier call: if it verifies, no request is
                // made; otherwise it is emptied and fetched from zero.
                if (offset == size) {
                    if (verify(file, size, sha256)) return;
                    truncate(file);
                    offset = 0;
                }
                try (Response response = source.open(offset)) {
                    boolean append;
                    // A full 200 body overwrites the file even when a range was asked for, which
                    // covers a server that ignores Range or sends everything after an If-Range
                    // mismatch.
                    if (response.status == 200 && response.length == size) {
                        append = false;
                    } else if (response.status == 206 && response.length == size - offset
                            && ("bytes " + offset + "-" + (size - 1) + "/" + size)
                            .equals(response.range)) {
                        // For size 1000 and offset 400 this needs length 600 and "bytes
                        // 400-999/1000"; at offset 0 a 206 is the whole file, and append false
                        // truncates before writing.
                        append = offset != 0;
                    } else {
                        throw rejected();
                    }
                    try (FileOutputStream output = new FileOutputStream(file, append)) {
                        byte[] buffer = new byte[32_768];
                        long remaining = size - (append ? offset : 0);
                        // 120 seconds per attempt, checked before every read along with the
                        // interrupt flag.
                        long deadline = System.nanoTime() + 120_000_000_000L;
                        try {
                            while (remaining > 0) {
                                if (Thread.currentThread().isInterrupted()
                                        || System.nanoTime() - deadline >= 0) {
                                    throw rejected();
                                }
                                // Each read is capped at the bytes still expected, so a body
                                // longer than declared can never put more than size bytes in the
                                // file.
                                int count = response.body.read(buffer, 0,
                                        (int) Math.min(buffer.length, remaining));
                                if (count < 0) {
                                    // An early end of stream is an IOException, so the catch below
                                    // records it and the next attempt resumes from whatever was
                                    // synced.
                                    throw new EOFException("APK transfer interrupted");
                                }
                                if (count == 0) continue;
                                output.write(buffer, 0, count);
                                remaining -= count;
                            }
                        } finally {
                            // Persist received bytes even on failure so a later attempt can resume.
                            output.flush();
                            output.getFD().sync();
                        }
                    }
                }
                // Only a complete transfer reaches this point; a wrong hash empties the file so
                // that a retry starts from zero instead of appending to bad data.
                if (!verify(file, size, sha256)) {
                    truncate(file);
                    throw rejected();
                }
                return;
            } catch (IOException exception) {
                last = exception;
            }
        }
        throw last == null ? rejected() : last;
    }

    /**
     * Returns false on a length mismatch without reading, and throws instead of returning if the
     * thread is interrupted during hashing.
     */
    public static boolean verify(File file, long size, String sha256) throws IOException {
        if (file.length() != size) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception impossible) {
            throw new AssertionError(impossible);
        }
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw rejected();
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(Character.forDigit((value & 0xFF) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0F, 16));
        }
        return actual.toString().equals(sha256);
    }

    /**
     * Opening in non-append mode cuts the file to zero length, and the sync makes that durable
     * before the next write or retry.
     */
    private static void truncate(File file) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.getFD().sync();
        }
    }

    private static IOException rejected() {
        return new IOException("APK download unavailable");
    }
}
