/*
 * Launches the executable packaged as libnaive.so from the app's native library directory as a
 * child process, passing it a config file that must lie inside app-private storage. The
 * constructor canonicalizes and checks both directories once. start hands off to
 * newProcessBuilder, which checks the executable and the config again on every call before
 * building the command line, so a file replaced or moved after construction is refused at launch.
 */
package com.torsanex.app.transport.naive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class PackagedNaiveProcessFactory implements NaiveProcessLifecycle.ChildProcessFactory {
    public static final String PACKAGED_EXECUTABLE_NAME = "libnaive.so";

    private final File nativeLibraryDir;
    private final File appPrivateFilesDir;

    public PackagedNaiveProcessFactory(File nativeLibraryDir, File appPrivateFilesDir)
            throws IOException {
        if (nativeLibraryDir == null || appPrivateFilesDir == null) {
            throw new NullPointerException(
                    "native library and private files directories are required");
        }
        // Canonical forms are stored so that the later parent and prefix comparisons are made
        // between resolved paths. getCanonicalFile can throw IOException, which propagates out of
        // the constructor.
        this.nativeLibraryDir = nativeLibraryDir.getCanonicalFile();
        this.appPrivateFilesDir = appPrivateFilesDir.getCanonicalFile();
        if (!this.nativeLibraryDir.isDirectory()) {
            throw new IOException("nativeLibraryDir is unavailable");
        }
        if (!this.appPrivateFilesDir.isDirectory()) {
            throw new IOException("app-private files directory is unavailable");
        }
    }

    @Override
    public NaiveProcessLifecycle.ChildProcess start(File privateConfigFile) throws IOException {
        return new NaiveProcessLifecycle.JavaChildProcess(
                newProcessBuilder(privateConfigFile).start());
    }

    /**
     * Returns an unstarted builder whose command is the canonical executable path followed by the
     * canonical config path. It throws instead of falling back when any check fails.
     */
    ProcessBuilder newProcessBuilder(File privateConfigFile) throws IOException {
        if (privateConfigFile == null) {
            throw new NullPointerException("privateConfigFile");
        }

        final Path executableCandidate = nativeLibraryDir.toPath()
                .resolve(PACKAGED_EXECUTABLE_NAME);
        // The link test runs on the path before canonicalization, because getCanonicalFile on the
        // next step would resolve a link and hide it.
        if (Files.isSymbolicLink(executableCandidate)) {
            throw new IOException("packaged Naive executable must not be a symbolic link");
        }
        final File executable = executableCandidate.toFile().getCanonicalFile();
        // The parent must equal the canonical library directory exactly, so a name that resolves
        // into a subdirectory or elsewhere is refused. NOFOLLOW_LINKS keeps the regular-file test
        // from looking through a link.
        if (!nativeLibraryDir.equals(executable.getParentFile())
                || !Files.isRegularFile(executable.toPath(), LinkOption.NOFOLLOW_LINKS)
                || !Files.isExecutable(executable.toPath())) {
            throw new IOException("trusted packaged Naive executable is unavailable");
        }

        final Path suppliedConfigPath = privateConfigFile.toPath();
        if (Files.isSymbolicLink(suppliedConfigPath)) {
            throw new IOException("Naive config must not be a symbolic link");
        }
        final File config = privateConfigFile.getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling directory such as files2 does
        // not match a base named files. The config may sit at any depth below the private
        // directory.
        if (!config.toPath().startsWith(appPrivateFilesDir.toPath())
                || !Files.isRegularFile(config.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Naive config is outside app-private storage");
        }

        final ProcessBuilder builder = new ProcessBuilder(executable.getPath(),
                config.getPath());
        // The child runs in the private files directory, and its stderr is merged into stdout so a
        // single stream carries all of its output.
        builder.directory(appPrivateFilesDir);
        builder.redirectErrorStream(true);
        return builder;
    }
}
