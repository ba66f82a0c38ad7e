/*
 * Persists the newest accepted routing catalogue in one file, together with a chain of
 * version-change receipts. It refuses rollbacks and conflicting payloads at the same version.
 * Every public read and accept() runs under locked(), which reloads the file so state written by
 * another instance or process is seen. accept() verifies the untrusted envelope before taking the
 * lock. It then writes a temporary file, syncs it, atomically moves it over the store and syncs
 * the directory, and only then updates memory. load() re-checks the stored envelope through the
 * verifier's restore step and requires the receipt chain to end at its version and rules hash.
 */
package com.torsanex.app.enrollment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device-local monotonic routing catalogue.  The newest signed envelope is kept
 * exactly as it was signed.  At most 96 committed version transitions are
 * retained as a local audit chain.
 */
public final class RoutingCatalogStore {
    /**
     * The file holds the magic, the envelope length and the envelope bytes, then the receipt
     * count. Each receipt follows as installedAt, previousVersion and version written as longs,
     * plus the rules hash written with writeUTF.
     */
    private static final int MAGIC = 0x4E565231;
    private static final int MAX_ENVELOPE = 512 * 1024;
    private static final int MAX_RECEIPTS = 96;
    /**
     * 540,672 is 16,384 bytes above MAX_ENVELOPE. Each receipt takes 24 + 2 + 64 = 90 bytes, so 96
     * receipts take 8,640 bytes, and with the 12 header bytes that is 8,652, which fits.
     */
    private static final int MAX_FILE = 540672;
    private final RoutingCatalogVerifier verifier;
    private final File directory, file, lockFile;
    private final DirectorySync directorySync;
    /**
     * Reset and reloaded from disk by each locked operation, so it only has meaning inside
     * locked().
     */
    private RoutingCatalogVerifier.Verified current;
    private final List<Receipt> receipts = new ArrayList<>();

    /** Directory-entry durability hook; injectable for tests. */
    public interface DirectorySync { void sync(File directory) throws IOException; }

    public RoutingCatalogStore(File privateDirectory,
                               RoutingCatalogVerifier verifier) {
        // The default sync forces the directory through a read-only channel so the renamed entry
        // is durable.
        this(privateDirectory, verifier, dir -> {
            try (FileChannel channel = FileChannel.open(dir.toPath(),
                    StandardOpenOption.READ)) {
                channel.force(true);
            }
        });
    }

    public RoutingCatalogStore(File privateDirectory,
                               RoutingCatalogVerifier verifier, DirectorySync sync) {
        if (privateDirectory == null || verifier == null || sync == null)
            throw new IllegalArgumentException("routing store unavailable");
        directory = privateDirectory;
        file = new File(directory, "routing-catalog-v1.bin");
        lockFile = new File(directory, "routing-catalog-v1.lock");
        this.verifier = verifier;
        directorySync = sync;
    }

    /** Returns a still-fresh accepted catalogue, or null when none exists. */
    public RoutingCatalogVerifier.Verified current(long now)
            throws IOException, GeneralSecurityException {
        return locked(() -> {
            load();
            return current != null && current.usableAt(now) ? current : null;
        });
    }

    /** The monotonic anchor accepted by this device, including expired state. */
    public long highestVersion() throws IOException, GeneralSecurityException {
        return locked(() -> {
            load();
            // Returns 0 when no catalogue is stored.
            return current == null ? 0L : current.version;
        });
    }

    public List<Receipt> committedChanges()
            throws IOException, GeneralSecurityException {
        return locked(() -> {
            load();
            // Returns a snapshot copy with the oldest receipt first, so later loads do not change
            // it.
            return Collections.unmodifiableList(new ArrayList<>(receipts));
        });
    }

    /** Verifies an untrusted envelope, then commits it only if it is monotonic. */
    public Result accept(byte[] envelope, long now)
            throws IOException, GeneralSecurityException {
        // Verification runs before the lock is taken and may throw; nothing on disk is touched
        // until it passes.
        RoutingCatalogVerifier.Verified candidate =
            verifier.verify(envelope, now);
        return locked(() -> {
            load();
            if (current != null) {
                if (candidate.version < current.version)
                    throw new GeneralSecurityException("routing catalog rollback rejected");
                // The same version with an identical payload is a no-op apart from a directory
                // sync. The same version with a different payload is rejected.
                if (candidate.version == current.version) {
                    if (!candidate.samePayload(current))
                        throw new GeneralSecurityException("routing catalog equivocation rejected");
                    directorySync.sync(directory);
                    return Result.UNCHANGED;
                }
            }
            List<Receipt> next = new ArrayList<>(receipts);
            // The first install records previous version 0. Once the list passes 96 entries the
            // oldest are dropped, so the chain may start partway through the history.
            next.add(new Receipt(now,
                current == null ? 0L : current.version, candidate.version,
                candidate.rulesSha256));
            while (next.size() > MAX_RECEIPTS) next.remove(0);
            byte[] stored = encode(candidate, next);
            // The temporary file is created in the same directory so the atomic move stays within
            // one file system.
            File temporary = File.createTempFile("routing-", ".tmp", directory);
            // The finally clause deletes the temporary file only if it is left behind, because
            // after a successful move that path no longer exists.
            try {
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(stored);
                    out.getFD().sync();
                }
                Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
                directorySync.sync(directory);
                // Memory is updated only after the move and the directory sync succeed, so a
                // failure leaves the previous state for the next load.
                current = candidate;
                receipts.clear();
                receipts.addAll(next);
                return Result.UPDATED;
            } finally { Files.deleteIfExists(temporary.toPath()); }
        });
    }

    public enum Result { UPDATED, UNCHANGED }

    public static final class Receipt {
        public final long installedAt, previousVersion, version;
        public final String rulesSha256;
        private Receipt(long installedAt, long previous, long version,
                        String rulesSha256) {
            this.installedAt = installedAt;
            previousVersion = previous;
            this.version = version;
            this.rulesSha256 = rulesSha256;
        }
    }

    private interface Operation<T> {
        T run() throws IOException, GeneralSecurityException;
    }

    private <T> T locked(Operation<T> work)
            throws IOException, GeneralSecurityException {
        // The class monitor serializes all instances in this process, which FileChannel.lock alone
        // does not do: an overlapping lock from the same JVM throws instead of waiting. The file
        // lock then excludes other processes.
        synchronized (RoutingCatalogStore.class) {
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("routing storage unavailable");
            try (FileChannel channel = FileChannel.open(lockFile.toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                if (!lock.isValid())
                    throw new IOException("routing storage lock unavailable");
                return work.run();
            }
        }
    }

    private void load() throws IOException, GeneralSecurityException {
        // Cleared first, so a rejected or unreadable file leaves no catalogue rather than stale
        // state.
        current = null;
        receipts.clear();
        if (!file.exists()) return;
        if (!file.isFile() || file.length() > MAX_FILE)
            throw new IOException("routing storage rejected");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] block = new byte[4096];
            for (int n; (n = input.read(block)) != -1;) {
                // Bounds the bytes actually read, in case the file grew after the length check.
                if (n > MAX_FILE - buffer.size())
                    throw new IOException("routing storage rejected");
                buffer.write(block, 0, n);
            }
        }
        try (DataInputStream input = new DataInputStream(
                new ByteArrayInputStream(buffer.toByteArray()))) {
            if (input.readInt() != MAGIC)
                throw new IOException("routing storage rejected");
            int length = input.readInt();
            // The length must also fit in the bytes that remain, so a corrupt header cannot cause
            // a large allocation.
            if (length < 1 || length > MAX_ENVELOPE
                    || length > input.available())
                throw new IOException("routing storage rejected");
            byte[] envelope = new byte[length];
            input.readFully(envelope);
            RoutingCatalogVerifier.Verified verifiedVersion =
                verifier.restore(envelope);
            int count = input.readInt();
            if (count < 1 || count > MAX_RECEIPTS)
                throw new IOException("routing storage rejected");
            long previous = -1;
            List<Receipt> loaded = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long installed = input.readLong();
                long oldVersion = input.readLong();
                long version = input.readLong();
                String rules = input.readUTF();
                // Each receipt must move to a strictly higher version within 0..999,999,999,999.
                // After the first, each must start from the previous receipt's version: 0→4 then
                // 4→7 passes, while 0→4 then 5→7 fails.
                if (installed < 0 || installed > 999_999_999_999L
                        || oldVersion < 0 || version <= oldVersion
                        || version > 999_999_999_999L
                        || !rules.matches("[a-f0-9]{64}")
                        || (i > 0 && oldVersion != previous))
                    throw new IOException("routing receipt rejected");
                previous = version;
                loaded.add(new Receipt(installed, oldVersion, version, rules));
            }
            Receipt last = loaded.get(loaded.size() - 1);
            // Trailing bytes are rejected, and the last receipt must match the restored envelope's
            // version and rules hash.
            if (input.available() != 0
                    || last.version != verifiedVersion.version
                    || !last.rulesSha256.equals(verifiedVersion.rulesSha256))
                throw new IOException("routing storage rejected");
            current = verifiedVersion;
            receipts.addAll(loaded);
        }
    }

    private static byte[] encode(RoutingCatalogVerifier.Verified current,
                                 List<Receipt> receipts) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            byte[] envelope = current.signedEnvelope();
            out.writeInt(MAGIC);
            out.writeInt(envelope.length);
            out.write(envelope);
            out.writeInt(receipts.size());
            for (Receipt receipt : receipts) {
                out.writeLong(receipt.installedAt);
                out.writeLong(receipt.previousVersion);
                out.writeLong(receipt.version);
                out.writeUTF(receipt.rulesSha256);
            }
        }
        // Never writes a file that load() would reject for its size.
        if (buffer.size() > MAX_FILE)
            throw new IOException("routing storage bounds");
        return buffer.toByteArray();
    }
}
