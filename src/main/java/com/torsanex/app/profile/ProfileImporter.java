package com.torsanex.app.profile;

import android.content.Context;
import android.net.Uri;

import com.torsanex.app.profile.ProfileValidationException.Reason;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.Interface;
import org.amnezia.awg.config.Peer;
import org.amnezia.awg.crypto.Key;

/** Reads and checks AWG 3.1 full-tunnel profiles. */
public final class ProfileImporter {
    private static final int MAX_BYTES = 64 * 1024;
    private static final int MIN_JUNK_SIZE = 12;

    private ProfileImporter() {}

    /** Reads the document at uri; a valid profile comes back, not yet stored. */
    public static StoredProfile importFromUri(Context context, Uri uri)
            throws ProfileValidationException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("no stream");
            // One byte past the limit is enough to know the file is too large.
            for (int read; (read = input.read(chunk)) >= 0; ) {
                buffer.write(chunk, 0, read);
                if (buffer.size() > MAX_BYTES) throw new ProfileValidationException(Reason.TOO_LARGE);
            }
        } catch (IOException | RuntimeException failure) {
            throw new ProfileValidationException(Reason.UNREADABLE);
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
        byte[] config = buffer.toByteArray();
        try {
            parseAndValidate(config);
            return new StoredProfile("Профиль AWG 3.1", config);
        } finally {
            // The stream buffer cannot be wiped; the copy can.
            Arrays.fill(config, (byte) 0);
        }
    }

    /** Parses the config and applies every rule; the bytes are left as they are. */
    public static Config parseAndValidate(byte[] config) throws ProfileValidationException {
        if (config.length > MAX_BYTES) throw new ProfileValidationException(Reason.TOO_LARGE);
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(config)).toString();
        } catch (CharacterCodingException invalid) {
            throw new ProfileValidationException(Reason.INVALID_UTF8);
        }
        Config parsed;
        try {
            parsed = Config.parse(Arrays.asList(text.split("\\r?\\n")));
        } catch (BadConfigException invalid) {
            boolean flag = "RandomTrailers".equals(invalid.getKey())
                || "DisableCookies".equals(invalid.getKey());
            throw new ProfileValidationException(
                flag ? Reason.INVALID_BOOLEAN_PARAMETER : Reason.INVALID_STRUCTURE);
        } catch (RuntimeException invalid) {
            throw new ProfileValidationException(Reason.INVALID_STRUCTURE);
        }
        Interface settings = parsed.getInterface();
        Optional<Key> headerKey = settings.getHeaderProtectionKey();
        if (!headerKey.isPresent()) throw new ProfileValidationException(Reason.MISSING_HEADER_PROTECTION);
        byte[] headerBytes = headerKey.get().getBytes();
        boolean zero = Arrays.equals(headerBytes, new byte[headerBytes.length]);
        Arrays.fill(headerBytes, (byte) 0);
        if (zero) throw new ProfileValidationException(Reason.WEAK_HEADER_PROTECTION);
        for (Optional<Integer> size : Arrays.asList(settings.getInitPacketJunkSize(),
                settings.getResponsePacketJunkSize(), settings.getCookieReplyPacketJunkSize(),
                settings.getTransportPacketJunkSize())) {
            if (size.orElse(0) < MIN_JUNK_SIZE) {
                throw new ProfileValidationException(Reason.WEAK_AWG_PARAMETERS);
            }
        }
        if (!settings.getIncludedApplications().isEmpty()
                || !settings.getExcludedApplications().isEmpty()) {
            throw new ProfileValidationException(Reason.SPLIT_RULES_NOT_AVAILABLE);
        }
        if (parsed.getPeers().isEmpty()) throw new ProfileValidationException(Reason.INVALID_STRUCTURE);
        for (Peer peer : parsed.getPeers()) {
            if (!hasDefaultRoute(peer, 4) || !hasDefaultRoute(peer, 16)) {
                throw new ProfileValidationException(Reason.FULL_TUNNEL_REQUIRED);
            }
        }
        return parsed;
    }

    /** True when the peer routes 0.0.0.0/0 (4-byte family) or ::/0 (16-byte family). */
    private static boolean hasDefaultRoute(Peer peer, int addressLength) {
        for (InetNetwork network : peer.getAllowedIps()) {
            InetAddress address = network.getAddress();
            if (network.getMask() == 0 && address.getAddress().length == addressLength
                    && address.isAnyLocalAddress()) return true;
        }
        return false;
    }
}
