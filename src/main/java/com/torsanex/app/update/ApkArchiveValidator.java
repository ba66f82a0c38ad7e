/*
 * Cross-checks a verified release record against the installed app and a downloaded archive, and
 * throws on the first mismatch. The package name must agree in all three, and the download must
 * not be split. The release version must be above the installed one and equal to the download's.
 * One signer hash must match both identities.
 */
package com.torsanex.app.update;

import com.torsanex.app.enrollment.ApkUpdateVerifier;

/** Downloaded archive must be a non-split package with the locally installed signer. */
public final class ApkArchiveValidator {
    private ApkArchiveValidator() { }

    public static void validateDownloaded(ApkUpdateVerifier.VerifiedRelease release,
                                          ApkIdentity installed,
                                          ApkIdentity downloaded) {
        // requireSingleSigner throws for zero or several signers, so such an identity fails here
        // with its own message.
        if (release == null || installed == null || downloaded == null || downloaded.splitApk
                || !release.packageName.equals(installed.packageName)
                || !release.packageName.equals(downloaded.packageName)
                || release.versionCode <= installed.versionCode
                || release.versionCode != downloaded.versionCode
                || !release.signerSha256.equals(installed.requireSingleSigner())
                || !release.signerSha256.equals(downloaded.requireSingleSigner())) {
            throw new IllegalArgumentException("APK archive rejected");
        }
    }
}
