/*
 * Builds an ApkIdentity from the platform's package metadata, either for the running app or for an
 * APK file on disk. Both public entry points choose signing flags by SDK level, fetch a
 * PackageInfo and pass it to identity(). identity() hashes each signer certificate into lowercase
 * SHA-256 hex, detects split packaging and reads the version code. Every rejection raised here
 * uses the same fixed message, so callers cannot tell which check failed.
 */
package com.torsanex.app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** Reads package identity and signer hashes from Android's package parser. */
public final class AndroidApkArchiveInspector {
    private final Context context;
    private final PackageManager packageManager;

    public AndroidApkArchiveInspector(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
    }

    public ApkIdentity inspectInstalled() throws PackageManager.NameNotFoundException {
        // From API 28 the platform fills SigningInfo, and before that only the legacy signatures
        // array; identity() reads whichever one matches the same SDK test.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return identity(packageManager.getPackageInfo(context.getPackageName(), flags));
    }

    public ApkIdentity inspectArchive(File apk) {
        // A null path or a directory is refused before the parser runs.
        if (apk == null || !apk.isFile()) throw rejected();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (info == null) throw rejected();
        if (info.applicationInfo != null) {
            // Pointing the source paths at the archive gives later ApplicationInfo resource
            // lookups a file to load from; identity() itself reads only splitSourceDirs here.
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
            info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return identity(info);
    }

    private static ApkIdentity identity(PackageInfo info) {
        if (info == null || info.packageName == null) throw rejected();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            // A null signingInfo on API 28+ is rejected outright rather than treated as an empty
            // signer list.
            if (info.signingInfo == null) throw rejected();
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        List<String> signers = new ArrayList<>();
        // A null array or null entries only yield fewer hashes, and ApkIdentity accepts an empty
        // list, so a missing signer surfaces only when requireSingleSigner is called.
        if (signatures != null) {
            for (Signature signature : signatures) if (signature != null) {
                signers.add(sha256(signature.toByteArray()));
            }
        }
        ApplicationInfo application = info.applicationInfo;
        boolean split = (info.splitNames != null && info.splitNames.length > 0)
                || (application != null
                && application.splitSourceDirs != null
                && application.splitSourceDirs.length > 0);
        // On API 28+ the long code includes versionCodeMajor; older levels only widen the int
        // versionCode.
        long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : (long)info.versionCode;
        return new ApkIdentity(info.packageName, version, split, signers);
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] raw = digest.digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte value : raw) {
                // Masking with 0xff stops sign extension. For byte 0xA3 (-93), the high nibble is
                // 10 giving 'a' and the low nibble is 3 giving '3', so every digest becomes 64
                // lowercase characters.
                out.append(Character.forDigit((value & 0xff) >>> 4, 16));
                out.append(Character.forDigit(value & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException failure) {
            throw new AssertionError(failure);
        }
    }

    private static IllegalArgumentException rejected() {
        return new IllegalArgumentException("APK archive rejected");
    }
}
