package com.torsanex.app.profile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Takes in a profile provisioned onto a pilot device: a pilot-profile.conf that the operator
 * places in the app's private files directory (adb run-as on the debuggable pilot build).
 */
public final class PilotProvisioning {
    private static final String FILE = "pilot-profile.conf";

    private PilotProvisioning() {}

    /**
     * Validates, stores and deletes the provisioned file. True when a profile was taken in, so
     * the app reconnects on the next resume; a second call finds nothing and returns false. A
     * refused file is deleted too and leaves the stored profile as it was.
     */
    public static boolean consume(Context context, EncryptedProfileStore store)
            throws GeneralSecurityException, IOException {
        File provisioned = new File(context.getFilesDir(), FILE);
        if (!provisioned.isFile()) return false;
        try {
            store.save(ProfileImporter.importFromUri(context, Uri.fromFile(provisioned)));
            return true;
        } catch (ProfileValidationException rejected) {
            return false;
        } finally {
            provisioned.delete();
        }
    }
}
