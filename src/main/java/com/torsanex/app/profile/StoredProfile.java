package com.torsanex.app.profile;

/**
 * A display name and the bytes stored under it: a profile config, or for the other stores a
 * manifest version and envelope, or the diagnostics journal.
 */
public final class StoredProfile {
    private final String displayName;
    private final byte[] config;

    /** The bytes are copied, so the caller may wipe its array. */
    public StoredProfile(String displayName, byte[] config) {
        this.displayName = displayName;
        this.config = config.clone();
    }

    public String getDisplayName() { return displayName; }

    /** A fresh copy each call; callers wipe it after use. */
    public byte[] getConfigBytes() { return config.clone(); }
}
