/*
 * Reads and writes the owner's chosen reserve mode in an app-private preferences file and maps it
 * through OwnerReservePolicy. A boolean awg-only key is honoured as the default until the first
 * save, which writes the mode string and removes that key.
 */
package com.torsanex.app.owner;

import android.content.Context;
import android.content.SharedPreferences;

/** Only one hardcoded app-private preference: owner mode. */
public final class OwnerReservePreferences {
    private OwnerReservePreferences() {}

    public static OwnerReservePolicy.Mode selected(Context c) {
        SharedPreferences p = c.getSharedPreferences("owner-reserve-experiment-v1", Context.MODE_PRIVATE);
        // A stored mode string wins. Without one, a true awg-only flag gives AWG_ONLY and anything
        // else gives AUTO.
        String value = p.getString("mode",
                p.getBoolean("awg-only", false)
                        ? OwnerReservePolicy.Mode.AWG_ONLY.name()
                        : OwnerReservePolicy.Mode.AUTO.name());
        // Because OWNER is passed as the fingerprint, the saved mode applies whenever test
        // controls are on, whichever key is in use.
        return OwnerReservePolicy.mode(OwnerReservePolicy.OWNER, value,
                OwnerReservePolicy.SHOW_TEST_CONTROLS);
    }

    /**
     * Applies the saved mode only when the given key is the owner's; other keys get AUTO.
     */
    public static OwnerReservePolicy.Mode forKey(Context c, byte[] publicKey) {
        return OwnerReservePolicy.mode(OwnerReservePolicy.fingerprint(publicKey),
                selected(c).name(), OwnerReservePolicy.SHOW_TEST_CONTROLS);
    }

    public static boolean awgOnly(Context c) {
        return selected(c) == OwnerReservePolicy.Mode.AWG_ONLY;
    }

    public static void save(Context c, OwnerReservePolicy.Mode mode) {
        c.getSharedPreferences("owner-reserve-experiment-v1", Context.MODE_PRIVATE).edit()
                .putString("mode", mode.name()).remove("awg-only").apply();
    }

    /**
     * False only for the owner key while AWG_ONLY is saved.
     */
    public static boolean allowed(Context c, byte[] publicKey) {
        return OwnerReservePolicy.reserveAllowed(
                OwnerReservePolicy.fingerprint(publicKey), awgOnly(c));
    }
}
