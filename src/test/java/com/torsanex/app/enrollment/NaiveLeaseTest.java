/*
 * Runs each test against a local stub control plane listening on the port of the built-in
 * enrollment URL, with a device that has already enrolled. Set-up computes the device id as the
 * hex SHA-256 of the identity public key's SPKI. It builds a verifier bound to that id, the
 * device's AWG public key and the peer the server recorded, plus a client that fetches lease
 * envelopes over HTTPS on a clock in Unix seconds. The tests cover the quota read that also
 * fetches and stores the managed lease, lease envelopes that must be refused, and a stored lease
 * that loads only under the binding it was saved with.
 */
package com.torsanex.app.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.bootstrap.AutomaticNaiveProfile;
import com.torsanex.app.profile.EncryptedNaiveProfileStore;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.ui.QuotaPresentation;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.controlplane.ControlPlane;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DeviceHost.DeviceNetwork.class)
public class NaiveLeaseTest {
    private ControlPlane server;
    private final Context context = RuntimeEnvironment.getApplication();
    private String device;
    private NaiveProfileVerifier verifier;
    private NaiveProfileClient client;

    /** An enrolled device whose free profile is the active one. */
    @Before
    public void enroll() throws Exception {
        // The stub must be listening before enrollment runs, because the app code reaches it
        // through the same BuildConfig URL.
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        DeviceHost.boot();
        // Saving the enrolled profile is what makes the device's free profile the active one that
        // the tests rely on.
        new EncryptedProfileStore(context).save(new AutomaticEnrollment(context).attempt().get());
        AndroidDeviceKeys keys = new AndroidDeviceKeys(context);
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads it back to 64 hex
        // digits; a digest starting 0x00 0x1f gives "001f…", not "1f…", so the id still matches
        // the server's key.
        device = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(keys.identityPublicSpki())));
        // The verifier is bound to the peer the stub stored for this device, so envelopes issued
        // for it verify.
        verifier = verifier(server.devices.get(device).peer);
        // The supplier returns seconds, the same unit as the now values passed to verify and
        // commit in the tests.
        client = new NaiveProfileClient(keys, new HttpsEnrollmentTransport(
                Collections.singletonList(URI.create(BuildConfig.ENROLLMENT_URL))), verifier,
                () -> System.currentTimeMillis() / 1000L);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void quotaReadShowsRemainderAndRefreshesTheLease() throws Exception {
        QuotaMonitor monitor = new QuotaMonitor(context);
        monitor.refresh();
        // The status is polled through await, so the test does not depend on refresh having
        // finished before it returns.
        QuotaClient.Status status = await(monitor::current);
        long now = System.currentTimeMillis() / 1000L;
        // Expected text: 300,0 MB left (Russian decimal comma) and a reset at 00:00 Moscow time.
        assertEquals("Осталось 300,0 МБ\nСброс в 00:00 МСК",
                QuotaPresentation.summary(true, status, now));
        assertFalse(QuotaPresentation.exhausted(status, now));

        // The fresh read asked for the managed lease: stored encrypted and published.
        EncryptedNaiveProfileStore store = AutomaticNaiveProfile.createStore(context);
        // A minimum version above zero shows that a lease has been committed; null keeps await
        // polling for up to 200 × 50 ms = 10 s.
        await(() -> store.minimumVersion() > 0 ? true : null);
        try (NaiveProfileVerifier.Lease lease = store.loadCurrent(now).get()) {
            assertEquals(device, lease.deviceId);
            assertEquals(lease.version, NaiveLeasePublication.latest().version);
            assertTrue(NaiveLeasePublication.latest()
                    .matches(NaiveLeasePublication.credentialBinding(lease)));
            // The stub's naive endpoint must accept exactly the username and password carried in
            // the stored lease.
            assertTrue(server.naive.accepts(new String[] {
                    new String(lease.copyUsername()), new String(lease.copyPassword())}));
        }

        // The day's 300 MB used up on the server's side.
        ControlPlane.Device enrolled = server.devices.get(device);
        // Reflection sets the stub's private counter to 300,000,000 bytes, the whole 300 MB day,
        // so the next read reports 0 MB left.
        java.lang.reflect.Field used = ControlPlane.Device.class.getDeclaredField("used");
        used.setAccessible(true);
        used.setLong(enrolled, 300_000_000L);
        // A second monitor is refreshed and awaited so the assertions see a status read after the
        // counter changed.
        QuotaMonitor later = new QuotaMonitor(context);
        later.refresh();
        QuotaClient.Status exhausted = await(later::current);
        assertTrue(QuotaPresentation.exhausted(exhausted, now));
        assertEquals("Осталось 0 МБ\nСброс в 00:00 МСК",
                QuotaPresentation.summary(true, exhausted, now));
    }

    @Test
    public void refusesForgedForeignExpiredOlderOrTooLongLeases() throws Exception {
        // Two leases are requested in turn; the store test below shows that the first ranks below
        // the second.
        byte[] first = client.request(0);
        byte[] second = client.request(0);
        long now = System.currentTimeMillis() / 1000L;
        // The lease verifies at now but not at its own expiresAt, so a lease is no longer valid
        // from the expiry second on.
        try (NaiveProfileVerifier.Lease lease = verifier.verify(second, now, 0)) {
            assertThrows(GeneralSecurityException.class,
                    () -> verifier.verify(second, lease.expiresAt, 0));
        }
        String text = new String(second, StandardCharsets.US_ASCII);
        // "signature=" is 10 characters long, so adding 20 points 10 characters into the signature
        // value; swapping A and B there changes one character of the signature.
        int at = text.indexOf("signature=") + 20;
        byte[] forged = (text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A')
                + text.substring(at + 1)).getBytes(StandardCharsets.US_ASCII);
        assertThrows(GeneralSecurityException.class, () -> verifier.verify(forged, now, 0));
        // Same signing key and peer but a device id other than this device's, so a genuine
        // envelope for this device must be refused.
        NaiveProfileVerifier foreign = new NaiveProfileVerifier(
                Base64.getDecoder().decode(BuildConfig.ENROLLMENT_SIGNING_SPKI),
                "torsanex-android-pilot", "0".repeat(64), Wire.b64(new AndroidDeviceKeys(context)
                        .awgPublicKey()), server.devices.get(device).peer);
        assertThrows(GeneralSecurityException.class, () -> foreign.verify(second, now, 0));

        EncryptedNaiveProfileStore store = new EncryptedNaiveProfileStore(context, verifier);
        // After the newer lease is committed, committing the older first one throws, so the stored
        // version cannot go back.
        store.commit(second, now);
        assertThrows(GeneralSecurityException.class, () -> store.commit(first, now));

        // A lifetime of 25 × 3600 = 90,000 s is longer than a day, and the client's request throws
        // on such a lease.
        server.naive.lifetime = 25 * 3600;
        assertThrows(GeneralSecurityException.class, () -> client.request(0));
    }

    @Test
    public void storedLeaseLoadsOnlyUnderItsBinding() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        byte[] envelope = client.request(0);
        new EncryptedNaiveProfileStore(context, verifier).commit(envelope, now);
        // This store's verifier names a different peer, so it finds no lease it can load and
        // reports minimum version 0.
        EncryptedNaiveProfileStore other = new EncryptedNaiveProfileStore(context,
                verifier("0".repeat(32)));
        assertFalse(other.loadCurrent(now).isPresent());
        assertEquals(0, other.minimumVersion());
        // Under the original binding the stored lease loads, and its credential binding equals
        // that of the envelope verified directly.
        try (NaiveProfileVerifier.Lease lease = new EncryptedNaiveProfileStore(context, verifier)
                .loadCurrent(now).get()) {
            assertArrayEquals(NaiveLeasePublication.credentialBinding(lease),
                    NaiveLeasePublication.credentialBinding(verifier.verify(envelope, now, 0)));
        }
    }

    /**
     * Builds a verifier from the build's signing SPKI, the pilot name, this device's id, its AWG
     * public key in Wire.b64 form and the given peer.
     */
    private NaiveProfileVerifier verifier(String peer) throws Exception {
        return new NaiveProfileVerifier(Base64.getDecoder().decode(
                BuildConfig.ENROLLMENT_SIGNING_SPKI), "torsanex-android-pilot", device,
                Wire.b64(new AndroidDeviceKeys(context).awgPublicKey()), peer);
    }

    /**
     * Calls value up to 200 times, 50 ms apart (about 10 s), and returns the first non-null
     * result; an exception from call ends the wait at once.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            T result = value.call();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
