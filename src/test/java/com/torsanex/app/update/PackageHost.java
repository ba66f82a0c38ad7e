/*
 * Gives the update tests a device whose signing and install answers they control. signInstalledApp
 * loads the app certificate from the PKCS12 store in the keys directory, puts it on the installed
 * package's info and allows install requests. Archives parses an archive through the framework
 * without the signature flag, then fills signingInfo from Releases.signer, or null when that
 * throws. Session only records the status receiver at commit; installerAnswers later sends a
 * chosen status intent through that receiver and idles the main looper, so a commit has to come
 * first.
 */
package com.torsanex.app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;

import stub.controlplane.Releases;

/**
 * The device's package manager and installer under Robolectric: an archive's manifest is read by
 * the framework and its signer from its v1 signature; the installed app carries the build's app
 * key; a committed session gets its status from the installer later, as on a device.
 */
public final class PackageHost {
    private PackageHost() {}

    static void signInstalledApp(Context context) throws Exception {
        // The store's password and the alias "app" have to match the store file in the keys
        // directory.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(
                System.getProperty("torsanex.controlplane.keys"), "app-signing.p12"))) {
            keys.load(input, "android".toCharArray());
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signingInfo((X509Certificate) keys.getCertificate("app"));
        // Without this permission flag the app could not ask to install packages.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The installer's answer to a committed session, through the session's status receiver. */
    static void installerAnswers(Context context, int sessionId, Intent status) throws Exception {
        // The extracted shadow is the session whose commit stored the receiver.
        Session session = Shadow.extract(
                context.getPackageManager().getPackageInstaller().openSession(sessionId));
        session.status.sendIntent(context, 0, status, null, null);
        // Idling delivers the status on the main looper before returning, so callers can assert
        // the manager's stage right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SigningInfo signingInfo(X509Certificate signer) throws Exception {
        // A null signer gives null signingInfo, the same result as an unsigned archive.
        if (signer == null) return null;
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[] {new Signature(signer.getEncoded())});
        return info;
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The signature flag is stripped so that the framework only reads the manifest; the
            // signer is set below, and only when the caller asked for it.
            PackageInfo info = super.getPackageArchiveInfo(path,
                    flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            try {
                info.signingInfo = signingInfo(Releases.signer(new File(path)));
            } catch (Exception unverified) {
                // Any failure to read a signer leaves the archive unsigned.
                info.signingInfo = null;
            }
            return info;
        }
    }

    /** Robolectric reports success at commit; Android answers later, with a status. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Set by commit and read by installerAnswers.
         */
        IntentSender status;

        @Implementation
        protected void commit(IntentSender status) {
            // super is not called, so the commit reports nothing until the test sends a status.
            this.status = status;
        }
    }
}
