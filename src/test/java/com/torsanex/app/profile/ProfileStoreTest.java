/*
 * Tests the AWG profile path: importing from a content URI, storing encrypted in the no-backup
 * directory, loading, clearing, and taking in a pilot file once. Each invalid input is checked for
 * its own rejection reason. Documents are served through Robolectric's content-resolver shadow,
 * and a stub keystore provider is installed before each test. VALID is a full-tunnel configuration
 * whose keys are random each time the class loads, and each negative case edits one part of it.
 */
package com.torsanex.app.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import com.torsanex.app.profile.ProfileValidationException.Reason;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.amnezia.awg.crypto.KeyPair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stub.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileStoreTest {
    /**
     * Fresh keys from KeyPair, both IPv4 and IPv6 default routes, and S1–S4 values that the
     * weak-parameter cases change.
     */
    private static final String VALID = "[Interface]\n"
            + "PrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\n"
            + "Address = 10.8.0.2/32, fd00::2/128\nMTU = 1280\nJc = 4\nJmin = 40\nJmax = 70\n"
            + "S1 = 15\nS2 = 18\nS3 = 20\nS4 = 23\n"
            + "HeaderProtectionKey = " + new KeyPair().getPublicKey().toBase64() + "\n"
            + "RandomTrailers = true\nDisableCookies = false\n\n"
            + "[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64() + "\n"
            + "Endpoint = 198.51.100.7:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n";

    private Context context;

    @Before
    public void setUp() {
        // The keystore stub must be in place before any store is created, since each store relies
        // on it for its key.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void importedProfileIsStoredEncryptedLoadedAndCleared() throws Exception {
        StoredProfile imported = ProfileImporter.importFromUri(context, document("ok", VALID.getBytes(StandardCharsets.UTF_8)));
        EncryptedProfileStore store = new EncryptedProfileStore(context);
        store.save(imported);
        File file = new File(context.getNoBackupFilesDir(), "profile-v1.bin");
        // ISO-8859-1 maps each byte to one character, so this searches the raw file for the
        // plaintext key name.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("PrivateKey"));
        StoredProfile loaded = store.load().get();
        assertEquals(imported.getDisplayName(), loaded.getDisplayName());
        assertArrayEquals(VALID.getBytes(StandardCharsets.UTF_8), loaded.getConfigBytes());
        // Another store's file name does not open this file, and a flipped byte fails the tag.
        assertTrue(file.renameTo(new File(context.getNoBackupFilesDir(), "diagnostics-v1.bin")));
        assertLoadFails(new EncryptedProfileStore(context, "diagnostics-v1.bin"));
        // Saving again rewrites profile-v1.bin so the tamper check below has a file to work on.
        store.save(imported);
        byte[] sealed = Files.readAllBytes(file.toPath());
        // Flipping the low bit of byte 20 changes the sealed data, and load must fail.
        sealed[20] ^= 1;
        Files.write(file.toPath(), sealed);
        assertLoadFails(store);
        store.clear();
        assertFalse(store.exists());
        assertFalse(store.load().isPresent());
    }

    @Test
    public void eachInvalidFileGetsItsReason() throws Exception {
        // 64 × 1024 + 1 = 65,537 bytes, one over the size limit.
        assertRejected(Reason.TOO_LARGE, new byte[64 * 1024 + 1]);
        // 0xC3 starts a two-byte UTF-8 sequence, but the next byte '(' (0x28) is not a
        // continuation byte.
        assertRejected(Reason.INVALID_UTF8, new byte[] {'[', (byte) 0xC3, '(', ']'});
        // The regex drops the whole HeaderProtectionKey line, newline included.
        assertRejected(Reason.MISSING_HEADER_PROTECTION, VALID.replaceAll("HeaderProtectionKey.*\n", ""));
        assertRejected(Reason.WEAK_HEADER_PROTECTION, VALID.replaceAll("(HeaderProtectionKey = ).*",
                "$1" + Base64.getEncoder().encodeToString(new byte[32])));
        // Lowering S3 from 20 to 11 and dropping S4 altogether are both reported as weak
        // parameters.
        assertRejected(Reason.WEAK_AWG_PARAMETERS, VALID.replace("S3 = 20", "S3 = 11"));
        assertRejected(Reason.WEAK_AWG_PARAMETERS, VALID.replace("S4 = 23\n", ""));
        assertRejected(Reason.INVALID_BOOLEAN_PARAMETER, VALID.replace("DisableCookies = false", "DisableCookies = yes"));
        // An ExcludedApplications line is put before MTU; split rules are refused rather than
        // applied.
        assertRejected(Reason.SPLIT_RULES_NOT_AVAILABLE, VALID.replace("MTU", "ExcludedApplications = org.example\nMTU"));
        // Dropping ::/0 leaves only the IPv4 default route, which is not a full tunnel.
        assertRejected(Reason.FULL_TUNNEL_REQUIRED, VALID.replace(", ::/0", ""));
        // Both a missing [Peer] section and an unknown key (Jc renamed) count as invalid
        // structure.
        assertRejected(Reason.INVALID_STRUCTURE, VALID.substring(0, VALID.indexOf("[Peer]")));
        assertRejected(Reason.INVALID_STRUCTURE, VALID.replace("Jc", "Unknown"));
        // A stream whose read throws IOException must be reported as unreadable rather than let
        // the exception through.
        Uri broken = Uri.parse("content://documents/broken");
        shadowOf(context.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("gone"); }
        });
        assertRejected(Reason.UNREADABLE, broken);
    }

    @Test
    public void pilotProfileIsTakenInOnce() throws Exception {
        EncryptedProfileStore store = new EncryptedProfileStore(context);
        // The pilot file goes in the ordinary files directory, not the no-backup one.
        Files.write(new File(context.getFilesDir(), "pilot-profile.conf").toPath(), VALID.getBytes(StandardCharsets.UTF_8));
        // consume returns true when it stores the file and false once the file is gone.
        assertTrue(PilotProvisioning.consume(context, store));
        assertArrayEquals(VALID.getBytes(StandardCharsets.UTF_8), store.load().get().getConfigBytes());
        assertFalse(PilotProvisioning.consume(context, store));
        // A refused file is dropped and leaves the stored profile in place.
        Files.write(new File(context.getFilesDir(), "pilot-profile.conf").toPath(), new byte[] {1});
        // The one-byte file is refused and deleted, and the profile stored earlier stays loadable.
        assertFalse(PilotProvisioning.consume(context, store));
        assertFalse(new File(context.getFilesDir(), "pilot-profile.conf").exists());
        assertTrue(store.load().isPresent());
    }

    /**
     * Registers a one-shot in-memory stream under a content URI built from the given name.
     */
    private Uri document(String name, byte[] content) {
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }

    private void assertRejected(Reason reason, String text) {
        assertRejected(reason, text.getBytes(StandardCharsets.UTF_8));
    }

    private void assertRejected(Reason reason, byte[] content) {
        // The reason's name is used as the document name, so each case gets its own URI.
        assertRejected(reason, document(reason.name(), content));
    }

    /**
     * Fails if the import is accepted; any exception other than ProfileValidationException
     * propagates and fails the test.
     */
    private void assertRejected(Reason reason, Uri uri) {
        try {
            ProfileImporter.importFromUri(context, uri);
            fail("accepted: " + reason);
        } catch (ProfileValidationException expected) {
            assertEquals(reason, expected.getReason());
        }
    }

    /**
     * Passes only if load throws GeneralSecurityException; an IOException propagates and a
     * returned value fails.
     */
    private static void assertLoadFails(EncryptedProfileStore store) throws IOException {
        try {
            store.load();
            fail("tampered profile loaded");
        } catch (java.security.GeneralSecurityException expected) {
        }
    }
}
