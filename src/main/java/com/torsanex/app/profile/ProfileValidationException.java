package com.torsanex.app.profile;

/** A profile file that was refused, with the rule it broke. */
public final class ProfileValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        /** More than 64 KiB. */
        TOO_LARGE,
        INVALID_UTF8,
        /** No HeaderProtectionKey in [Interface]. */
        MISSING_HEADER_PROTECTION,
        /** An all-zero HeaderProtectionKey. */
        WEAK_HEADER_PROTECTION,
        /** S1–S4 missing or below 12. */
        WEAK_AWG_PARAMETERS,
        /** RandomTrailers or DisableCookies not true or false. */
        INVALID_BOOLEAN_PARAMETER,
        /** IncludedApplications or ExcludedApplications in the file. */
        SPLIT_RULES_NOT_AVAILABLE,
        /** A peer without both 0.0.0.0/0 and ::/0. */
        FULL_TUNNEL_REQUIRED,
        /** The file could not be read. */
        UNREADABLE,
        /** Anything else that is not a valid AWG .conf. */
        INVALID_STRUCTURE
    }

    private final Reason reason;

    public ProfileValidationException(Reason reason) {
        super("profile rejected: " + reason);
        this.reason = reason;
    }

    public Reason getReason() { return reason; }
}
