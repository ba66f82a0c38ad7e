/*
 * Checks the diagnostics path from an enrolled device to the ControlPlane server. Events must
 * reach the server's events list, a crash caught on one run must be uploaded after the next start,
 * and DiagnosticJournal's acknowledge must let later events through. Each test first enrolls with
 * AutomaticEnrollment and saves the resulting profile in EncryptedProfileStore. settle() uses a
 * support-code callback to wait for queued work, and assertUploaded() records an error and then
 * polls the server.
 */
package com.torsanex.app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.StoredProfile;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
public class DiagnosticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ControlPlane server;
    private StoredProfile profile;

    @Before
    public void enrolled() throws Exception {
        DeviceHost.boot();
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        profile = new AutomaticEnrollment(context).attempt().get();
        new EncryptedProfileStore(context).save(profile);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void uploadsJournalEventsToControlPlane() throws Exception {
        Diagnostics diagnostics = new Diagnostics(context);
        // settle waits until the profile change has been handled before a phase is logged.
        diagnostics.profileChanged(profile);
        settle(diagnostics);
        diagnostics.phase("READY", "none");
        // Both the logged READY phase and the error that assertUploaded records must reach the
        // server.
        assertUploaded("\"phase\":\"READY\"", "\"kind\":\"error\"");
    }

    @Test
    public void recoversCapturedCrashIntoJournalOnNextStart() throws Exception {
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler keeps the thrown exception away from the platform's handler. It
        // is set before the Diagnostics instance is made and restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            Diagnostics crashed = new Diagnostics(context);
            crashed.profileChanged(profile);
            settle(crashed);
            // The exception escapes a fresh thread and so goes to the uncaught-exception handler;
            // join waits until that thread has ended.
            Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        // A new instance plays the next start, and once its profile is set the earlier crash must
        // be uploaded.
        Diagnostics next = new Diagnostics(context);
        next.profileChanged(profile);
        settle(next);
        assertUploaded("\"kind\":\"crash\"");
    }

    @Test
    public void batchAcknowledgedInTwoPartsLetsTheNextEventsUpload() {
        long now = System.currentTimeMillis() / 1000L;
        DiagnosticJournal journal = new DiagnosticJournal();
        // Adds three events, with ids 0, 1 and 2, all at the same time now.
        for (int index = 0; index < 3; index++) journal.add(event(index, now), true, now);
        List<Map<String, Object>> batch = journal.pending(now);
        // Acknowledging only the first event leaves the other two pending, in order.
        journal.acknowledge(batch.subList(0, 1));
        assertEquals(batch.subList(1, 3), journal.pending(now));
        journal.acknowledge(batch.subList(1, 3));
        // Once all three are acknowledged, the fourth event, id 3, is the only one pending.
        journal.add(event(3, now), true, now);
        assertEquals(List.of(event(3, now)), journal.pending(now));
    }

    private static Map<String, Object> event(int index, long now) {
        // Event ids are 16 hex digits; for example, index 3 gives 0000000000000003.
        return Map.of("eventId", String.format("%016x", index), "epochSeconds", now, "kind", "phase",
                "phase", "READY", "network", "wifi");
    }

    /** An uploadable error flushes the journal at once; the server must then hold each text. */
    private void assertUploaded(String... texts) throws InterruptedException {
        // Recording the error also triggers the flush. The loop then polls up to 100 times at 100
        // ms intervals, about ten seconds in all.
        ErrorReporting.record(SafeError.Operation.profile_load, SafeError.Protocol.naive,
                new IOException("offline"));
        for (int wait = 0; wait < 100; wait++) {
            String events = String.join("", server.events);
            // Every text must appear somewhere in the joined events.
            if (java.util.Arrays.stream(texts).allMatch(events::contains)) return;
            Thread.sleep(100);
        }
        // On timeout the failure message shows everything the server received.
        throw new AssertionError(server.events.toString());
    }

    /** Waits until the diagnostics worker has run what was queued before. */
    private static void settle(Diagnostics diagnostics) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The callback comes after the work queued before it; the wait is limited to 10 seconds.
        diagnostics.supportCode(code -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
