/*
 * Formats the quota line shown to the user and answers whether the quota is exhausted or entitled.
 * A status counts only when it is non-null and fresh at nowMillis, so a stale status reads the
 * same as having none.
 */
package com.torsanex.app.ui;

import com.torsanex.app.enrollment.QuotaClient;

import java.util.Locale;

public final class QuotaPresentation {
    private QuotaPresentation() {
    }

    public static String summary(boolean freeAccess, QuotaClient.Status status, long nowMillis) {
        // Entitlement is checked before free access, so an entitled status shows the active text
        // even for a free profile.
        if (entitled(status, nowMillis)) {
            return "Доступ активен";
        }
        if (!freeAccess) {
            return "Личный доступ";
        }
        if (status == null || !status.isFresh(nowMillis)) {
            return "Остаток уточняется\n300 МБ в сутки";
        }
        long remainingBytes = status.remainingBytes();
        String remaining;
        if (remainingBytes == 0L) {
            remaining = "0 МБ";
        } else if (remainingBytes < 100_000L) {
            remaining = "< 0,1 МБ";
        } else {
            // Uses decimal megabytes rounded down to one place: 1,234,567 bytes gives
            // floor(12.34567) = 12, then 1.2, and the Russian locale prints "1,2". So 199,999
            // bytes still shows 0,1.
            double megabytes = Math.floor(remainingBytes / 100_000.0) / 10.0;
            remaining = String.format(Locale.forLanguageTag("ru"), "%.1f МБ", megabytes);
        }
        return "Осталось " + remaining + "\nСброс в 00:00 МСК";
    }

    public static boolean exhausted(QuotaClient.Status status, long nowMillis) {
        return status != null && status.isFresh(nowMillis) && status.isExhausted();
    }

    public static boolean entitled(QuotaClient.Status status, long nowMillis) {
        return status != null && status.isFresh(nowMillis) && status.isEntitled();
    }
}
