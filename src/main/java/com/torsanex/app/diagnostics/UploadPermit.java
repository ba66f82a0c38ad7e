/*
 * Captures, at construction, the enabled flag and the consent and profile epoch counters, then
 * reports whether a later upload still matches that snapshot. The atomics are shared with whoever
 * created the permit, so changes made there after capture are seen by isCurrent.
 */
package com.torsanex.app.diagnostics;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Point-in-time authority and consent snapshot that an accepted upload is still allowed to use. */
final class UploadPermit {
    private final AtomicBoolean enabled;
    private final AtomicLong consent;
    private final AtomicLong profile;
    private final AtomicLong clearedConsent;
    private final long consentEpoch;
    private final long profileEpoch;
    private final boolean allowed;

    UploadPermit(AtomicBoolean enabled, AtomicLong consent, AtomicLong profile,
                 AtomicLong clearedConsent) {
        this.enabled = enabled;
        this.consent = consent;
        this.profile = profile;
        this.clearedConsent = clearedConsent;
        consentEpoch = consent.get();
        profileEpoch = profile.get();
        allowed = enabled.get();
    }

    /**
     * True only if uploads were enabled at capture and still are, neither epoch has moved, and the
     * cleared-consent counter equals the captured consent epoch.
     */
    boolean isCurrent() {
        return allowed
                && enabled.get()
                && consentEpoch == consent.get()
                && consentEpoch == clearedConsent.get()
                && profileEpoch == profile.get();
    }
}
