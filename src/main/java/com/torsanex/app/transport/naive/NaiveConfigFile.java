package com.torsanex.app.transport.naive;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

/** Owns one Naive runtime config file until it is closed. */
final class NaiveConfigFile implements AutoCloseable {
    static final String DIRECTORY_NAME = "naive";
    static final String FILE_NAME = "runtime.json";

    private final File file;
    private boolean closed;

    private NaiveConfigFile(File file) {
        this.file = file;
    }

    /** Creates a 0600-equivalent config file in app-private storage. */
    static NaiveConfigFile create(
        File appPrivateFilesDir,
        NaiveProfile profile,
        NaiveLoopbackMapping mapping,
        NaiveLocalSocksCredentials localCredentials) throws IOException {
        if (appPrivateFilesDir == null || profile == null || mapping == null
            || localCredentials == null) {
            throw new NullPointerException("private files directory, profile, mapping and local credentials are required");
        }
        profile.requireOpen();
        mapping.requireMatches(profile);
        localCredentials.requireOpen();
        if (localCredentials.port() != profile.localSocksPort()) {
            throw new IllegalArgumentException("local SOCKS credentials do not match profile port");
        }
        File privateRoot = appPrivateFilesDir.getCanonicalFile();
        if (!privateRoot.isDirectory()) throw new IOException("app-private files directory is unavailable");
        Path privateRootPath = privateRoot.toPath();
        Path runtimeDirectoryPath = privateRootPath.resolve(DIRECTORY_NAME);
        if (Files.isSymbolicLink(runtimeDirectoryPath)) {
            throw new IOException("Naive runtime directory must not be a symbolic link");
        }
        Files.createDirectories(runtimeDirectoryPath);
        File runtimeDirectory = runtimeDirectoryPath.toFile().getCanonicalFile();
        if (!runtimeDirectory.toPath().startsWith(privateRootPath) || !runtimeDirectory.isDirectory()) {
            throw new IOException("Naive runtime directory escaped app-private storage");
        }
        Path configPath =
            runtimeDirectory.toPath().resolve("runtime-" + UUID.randomUUID() + ".json");
        if (Files.isSymbolicLink(configPath)
            || Files.exists(configPath, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(configPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Naive config path is not a private regular file");
        }
        byte[] configBytes = renderForLoopbackMapping(profile, mapping, localCredentials);
        Path temporary = null;
        try {
            temporary = Files.createTempFile(
                runtimeDirectory.toPath(),
                ".runtime-",
                ".json");
            setOwnerOnly(temporary.toFile());
            Files.write(
                temporary,
                configBytes,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
            try {
                Files.move(
                    temporary,
                    configPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(
                    temporary,
                    configPath,
                    StandardCopyOption.REPLACE_EXISTING);
            }
            temporary = null;
            setOwnerOnly(configPath.toFile());
            return new NaiveConfigFile(configPath.toFile().getCanonicalFile());
        } finally {
            Arrays.fill(configBytes, (byte) 0);
            if (temporary != null) Files.deleteIfExists(temporary);
        }
    }

    /** Returns the config file while it is still open. */
    synchronized File file() {
        if (closed) throw new IllegalStateException("Naive config file is closed");
        return file;
    }

    /** Deletes the unique config and makes repeated cleanup idempotent. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        Files.deleteIfExists(file.toPath());
        closed = true;
    }

    /** Renders the local SOCKS listener, the authenticated proxy URI and one loopback resolver rule. */
    static byte[] renderForLoopbackMapping(
        NaiveProfile profile,
        NaiveLoopbackMapping mapping,
        NaiveLocalSocksCredentials localCredentials) {
        profile.requireOpen();
        mapping.requireMatches(profile);
        localCredentials.requireOpen();
        if (localCredentials.port() != profile.localSocksPort()) {
            throw new IllegalArgumentException("local SOCKS credentials do not match profile port");
        }
        char[] username = profile.copyUsername();
        char[] password = profile.copyPassword();
        char[] localUsername = localCredentials.copyUsername();
        char[] localPassword = localCredentials.copyPassword();
        try {
            String proxy = "https://" + percentEncode(username)
                + ":" + percentEncode(password)
                + "@" + profile.endpointDomain()
                + ":" + mapping.localMappingPort();
            StringBuilder json = new StringBuilder(256)
                .append("{\"listen\":\"socks://")
                .append(percentEncode(localUsername))
                .append(':')
                .append(percentEncode(localPassword))
                .append('@')
                .append(NaiveProfile.LOOPBACK_ADDRESS)
                .append(':')
                .append(profile.localSocksPort())
                .append("\",\"proxy\":\"")
                .append(proxy)
                .append('"');
            json.append(",\"host-resolver-rules\":\"")
                .append(mapping.hostResolverRule())
                .append('"');
            json.append(",\"log\":\"\"}");
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(username, '\u0000');
            Arrays.fill(password, '\u0000');
            Arrays.fill(localUsername, '\u0000');
            Arrays.fill(localPassword, '\u0000');
        }
    }

    private static String percentEncode(char[] value) {
        final byte[] bytes;
        try {
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
            bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("credential is not valid UTF-8 text", exception);
        }
        try {
            StringBuilder result = new StringBuilder(bytes.length * 3);
            char[] hexadecimal = "0123456789ABCDEF".toCharArray();
            for (byte current : bytes) {
                int unsigned = current & 0xff;
                boolean unreserved =
                    (unsigned >= 'a' && unsigned <= 'z')
                        || (unsigned >= 'A' && unsigned <= 'Z')
                        || (unsigned >= '0' && unsigned <= '9')
                        || unsigned == '-' || unsigned == '.'
                        || unsigned == '_' || unsigned == '~';
                if (unreserved) {
                    result.append((char) unsigned);
                } else {
                    result.append('%')
                        .append(hexadecimal[unsigned >>> 4])
                        .append(hexadecimal[unsigned & 0x0f]);
                }
            }
            return result.toString();
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static void setOwnerOnly(File target) {
        target.setReadable(false, false);
        target.setWritable(false, false);
        target.setExecutable(false, false);
        target.setReadable(true, true);
        target.setWritable(true, true);
    }
}
