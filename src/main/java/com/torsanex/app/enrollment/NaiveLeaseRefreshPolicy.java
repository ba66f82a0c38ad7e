package com.torsanex.app.enrollment;

/** When a stored Naive lease is due for a new one. */
public final class NaiveLeaseRefreshPolicy {
    private NaiveLeaseRefreshPolicy() {}

    /**
     * Due once half of the lifetime has passed, or when the clock lies before the issue time
     * (30 s skew allowed) or at or after expiry. For 1000..5000 this is due from 3000.
     */
    public static boolean needsRefresh(long issuedAt, long expiresAt, long nowSeconds) {
        return nowSeconds < issuedAt - 30 || nowSeconds >= expiresAt
                || nowSeconds >= issuedAt + (expiresAt - issuedAt) / 2;
    }
}
