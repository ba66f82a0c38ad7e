/*
 * Decides owner status by comparing the lowercase hex SHA-256 of a 32-byte public key with OWNER,
 * and works out which reserve mode applies. Non-owner keys always get AUTO and are always allowed
 * the reserve.
 */
package com.torsanex.app.owner;

import java.security.MessageDigest;

/** Exact hardcoded owner policy. */
public final class OwnerReservePolicy {
    public static final String OWNER =
            "19049c6b50e5bacb8f95ff4d765672531dae096dd0c0fcf9ed4412ffc753bd06";
    public static final boolean SHOW_TEST_CONTROLS = true;

    public enum Mode { AUTO, AWG_ONLY, NAIVE_ONLY }

    private OwnerReservePolicy() {}

    public static String fingerprint(byte[] publicKey) {
        // Keys that are null or not 32 bytes get an empty fingerprint and so never count as the
        // owner.
        if (publicKey == null || publicKey.length != 32) return "";
        try {
            StringBuilder out = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(publicKey)) {
                // Each digest byte becomes two lowercase hex digits, high nibble first, giving 64
                // characters in all.
                out.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isOwner(byte[] publicKey) {
        return OWNER.equals(fingerprint(publicKey));
    }

    /**
     * Only the owner with AWG-only mode is refused the reserve.
     */
    public static boolean reserveAllowed(String fp, boolean awgOnly) {
        return !OWNER.equals(fp) || !awgOnly;
    }

    /** The saved mode applies only to the owner when enabled; everyone else gets AUTO. */
    public static Mode mode(String fp, String saved, boolean enabled) {
        if (!enabled || !OWNER.equals(fp)) return Mode.AUTO;
        try {
            // A null or unknown saved name makes valueOf throw, which falls back to AUTO.
            return Mode.valueOf(saved);
        } catch (Exception ignored) {
            return Mode.AUTO;
        }
    }
}
