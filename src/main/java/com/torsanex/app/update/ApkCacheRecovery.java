/*
 * Deletes leftover update temp files in the cache's apk-updates subdirectory and reports counts of
 * what it did. cleanup() first confirms that the cache and the subdirectory are real directories,
 * not symlinks. It then walks at most MAX_SCANNED_ENTRIES entries, deleting only regular files
 * whose names match the temp pattern and that are not the caller's active working file. Other
 * entries count as preserved, and delete or listing failures count as skipped instead of being
 * thrown.
 */
package com.torsanex.app.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.regex.Pattern;

/** Removes abandoned update files from this app's private cache without following links. */
public final class ApkCacheRecovery {
    public static final String DIRECTORY_NAME = "apk-updates";
    public static final String TEMP_PREFIX = "nordval-update-";
    public static final String TEMP_SUFFIX = ".apk";
    /**
     * Once this many entries have been examined, the rest wait for a later call and the result is
     * marked bounded.
     */
    public static final int MAX_SCANNED_ENTRIES = 256;

    /**
     * Anchored at both ends: the whole name must be TEMP_PREFIX, one or more ASCII digits, then
     * the literal suffix. So prefix + "42" + ".apk" matches, while a name with no digits or ending
     * ".apk.tmp" does not.
     */
    private static final Pattern TEMP_NAME = Pattern.compile(
            "\\A" + Pattern.quote(TEMP_PREFIX) + "[0-9]+" + Pattern.quote(TEMP_SUFFIX) + "\\z");

    private ApkCacheRecovery() { }

    public static CleanupResult cleanup(File cacheDir, File activeWorkingFile) {
        if (cacheDir == null) return CleanupResult.pathRejected();
        Path cache = cacheDir.toPath().toAbsolutePath().normalize();
        Path directory = cache.resolve(DIRECTORY_NAME).normalize();
        // Requiring the resolved subdirectory's parent to be the cache keeps it exactly one level
        // below the cache even after normalization.
        if (!cache.equals(directory.getParent()) || !isDirectory(cache)) {
            return CleanupResult.pathRejected();
        }
        // A missing subdirectory is an ordinary empty result. NOFOLLOW_LINKS makes a dangling
        // symlink count as existing, so it then fails the directory check below.
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return CleanupResult.empty();
        }
        if (!isDirectory(directory)) return CleanupResult.pathRejected();

        // Null unless the active file is a non-symlink temp-named file directly inside this
        // directory, so an out-of-place path exempts nothing.
        Path active = activePath(directory, activeWorkingFile);
        int scanned = 0;
        int deleted = 0;
        int preserved = 0;
        int skipped = 0;
        boolean bounded = false;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            Iterator<Path> iterator = entries.iterator();
            while (iterator.hasNext()) {
                // Tested after hasNext, so bounded is set only when at least one more entry
                // actually exists beyond the limit.
                if (scanned == MAX_SCANNED_ENTRIES) {
                    bounded = true;
                    break;
                }
                Path entry = iterator.next();
                scanned++;
                String name = entry.getFileName().toString();
                if (!TEMP_NAME.matcher(name).matches()
                        || active != null && active.equals(entry.toAbsolutePath().normalize())) {
                    preserved++;
                    continue;
                }
                // A temporary name is only a request; the filesystem decides whether it is ordinary data.
                if (Files.isSymbolicLink(entry) || !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    preserved++;
                    continue;
                }
                try {
                    // False means the file vanished after the checks, which counts as skipped
                    // rather than deleted.
                    if (Files.deleteIfExists(entry)) {
                        deleted++;
                    } else {
                        skipped++;
                    }
                } catch (IOException e) {
                    skipped++;
                }
            }
        } catch (IOException | DirectoryIteratorException e) {
            // A failed open or iteration stops the walk but keeps the counts gathered so far,
            // adding one skipped for the failure itself.
            skipped++;
        }
        return new CleanupResult(scanned, deleted, preserved, skipped, bounded, false);
    }

    private static boolean isDirectory(Path path) {
        return !Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }

    private static Path activePath(Path directory, File activeWorkingFile) {
        if (activeWorkingFile == null) return null;
        Path active = activeWorkingFile.toPath().toAbsolutePath().normalize();
        return directory.equals(active.getParent())
                && TEMP_NAME.matcher(active.getFileName().toString()).matches()
                && !Files.isSymbolicLink(active) ? active : null;
    }

    /**
     * Each examined entry lands in exactly one of deleted, preserved or skipped; only a listing
     * failure adds to skipped without an examined entry.
     */
    public static final class CleanupResult {
        public final int examined;
        public final int deleted;
        public final int preserved;
        public final int skipped;
        public final boolean bounded;
        public final boolean pathRejected;

        private CleanupResult(int examined, int deleted, int preserved, int skipped,
                              boolean bounded, boolean pathRejected) {
            this.examined = examined;
            this.deleted = deleted;
            this.preserved = preserved;
            this.skipped = skipped;
            this.bounded = bounded;
            this.pathRejected = pathRejected;
        }

        /**
         * Rejected results carry all-zero counts, so callers must read pathRejected to tell them
         * apart from an absent directory.
         */
        private static CleanupResult pathRejected() { return new CleanupResult(0, 0, 0, 0, false, true); }
        private static CleanupResult empty() { return new CleanupResult(0, 0, 0, 0, false, false); }
    }
}
