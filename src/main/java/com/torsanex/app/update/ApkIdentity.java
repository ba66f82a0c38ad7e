/*
 * Immutable value holding an APK's package name, version code, split flag and signer certificate
 * hashes. The constructor rejects an empty name, a version below 1, or any signer that is not
 * exactly 64 lowercase hex characters. It then stores a read-only copy of the list.
 * requireSingleSigner is how comparison code demands exactly one signer.
 */
package com.torsanex.app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Minimal APK facts needed to prove that two archives are the same signed line. */
public final class ApkIdentity {
    public final String packageName;
    public final long versionCode;
    public final boolean splitApk;
    private final List<String> signerSha256;

    public ApkIdentity(String packageName,
                       long versionCode,
                       boolean splitApk,
                       List<String> signerSha256) {
        if (packageName == null || packageName.isEmpty() || versionCode < 1
                || signerSha256 == null) {
            throw new IllegalArgumentException("APK identity rejected");
        }
        // Copying before wrapping means later changes to the caller's list cannot alter this
        // identity.
        List<String> copy = new ArrayList<>();
        for (String signer : signerSha256) {
            if (signer == null || !signer.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("APK identity rejected");
            }
            copy.add(signer);
        }
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.splitApk = splitApk;
        this.signerSha256 = Collections.unmodifiableList(copy);
    }

    public List<String> signerSha256() { return signerSha256; }

    public String requireSingleSigner() {
        if (signerSha256.size() != 1) {
            throw new IllegalArgumentException("APK signer rejected");
        }
        return signerSha256.get(0);
    }
}
