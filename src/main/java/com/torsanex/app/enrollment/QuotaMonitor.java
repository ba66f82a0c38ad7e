/*
 * Keeps the latest quota status for display and fetches it off the calling thread on a single
 * worker. refresh() starts at most one fetch per 60 seconds of elapsed time, and only when the
 * device's AWG key matches the stored profile. The result is kept only if the profile is unchanged
 * after the request. current() hands the status out only while both its monotonic age and its own
 * wall-clock window allow it.
 */
package com.torsanex.app.enrollment;

import android.content.Context;
import android.os.SystemClock;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.bootstrap.AutomaticNaiveProfile;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One short-lived read of the quota status for the product's persistent UI. */
public final class QuotaMonitor {
    private final Context context;
    /**
     * One thread with a SynchronousQueue holds no backlog: execute() is rejected while a task is
     * running, and refresh() catches that rejection.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<>());
    private volatile QuotaClient.Status latest;
    private long receivedElapsed;
    private long freshnessMillis;
    private long nextAttempt;
    private boolean busy;

    public QuotaMonitor(Context context) { this.context = context.getApplicationContext(); }

    public synchronized QuotaClient.Status current() {
        QuotaClient.Status status = latest;
        // Age is measured on elapsedRealtime, so wall-clock changes cannot stretch it. A failed or
        // mismatched fetch stores a zero lifetime, which makes current() return null.
        long age = SystemClock.elapsedRealtime() - receivedElapsed;
        return status != null && age >= 0 && age < freshnessMillis
            && status.isFresh(System.currentTimeMillis() / 1000L) ? status : null;
    }

    public synchronized void refresh() {
        long now = SystemClock.elapsedRealtime();
        if (busy || now < nextAttempt || !AutomaticEnrollment.configured()) return;
        busy = true;
        // The 60-second backoff is set before the fetch, so failed fetches are throttled too.
        nextAttempt = now + 60_000L;
        try {
        worker.execute(() -> {
            QuotaClient.Status next = null;
            long observed = 0;
            long lifetime = 0;
            try {
                EncryptedProfileStore profiles = new EncryptedProfileStore(context);
                Optional<StoredProfile> expected = profiles.load();
                AndroidDeviceKeys keys = new AndroidDeviceKeys(context);
                // Queries the quota only when the device's AWG public key is the one in the stored
                // profile's interface.
                if (expected.isPresent() && Arrays.equals(keys.awgPublicKey(),
                        ProfileImporter.parseAndValidate(expected.get().getConfigBytes())
                            .getInterface().getKeyPair().getPublicKey().getBytes())) {
                    QuotaClient client = new QuotaClient(keys,
                        new HttpsEnrollmentTransport(Collections.singletonList(
                            URI.create(BuildConfig.ENROLLMENT_URL))),
                        Base64.getDecoder().decode(
                            BuildConfig.ENROLLMENT_SIGNING_SPKI),
                        "torsanex-android-pilot",
                        () -> System.currentTimeMillis() / 1000L);
                    QuotaClient.Status received = client.request();
                    Optional<StoredProfile> unchanged = profiles.load();
                    // Only keep the status if the profile did not change during the request.
                    if (unchanged.isPresent() && Arrays.equals(expected.get().getConfigBytes(),
                            unchanged.get().getConfigBytes())) {
                        next = received;
                        observed = SystemClock.elapsedRealtime();
                        // Lifetime is the time left until expiresAt in milliseconds, clamped to
                        // 0..120,000. An expiresAt 90 seconds ahead gives 90,000.
                        lifetime = Math.min(120_000L, Math.max(0L,
                            (received.expiresAt - System.currentTimeMillis() / 1000L) * 1_000L));
                    }
                }
            } catch (Exception ignored) {
                // Any failure leaves the quota status unknown.
            }
            // Only a fresh, non-exhausted status triggers the profile refresh.
            if (next != null && next.isFresh(System.currentTimeMillis() / 1000L)
                    && !next.isExhausted())
                AutomaticNaiveProfile.requestRefresh(context, () -> true);
            // Inside the lambda, this is the monitor, so the result is published under the same
            // lock that current() and refresh() use. A failure replaces any earlier status with
            // null.
            synchronized (this) {
                latest = next;
                receivedElapsed = observed;
                freshnessMillis = lifetime;
                busy = false;
            }
        });
        } catch (RejectedExecutionException ignored) { busy = false; }
    }
}
