/*
 * Tests routing catalogue sync against one stub control plane that is shared by the whole class.
 * Before each test the stub is reset to version 1 of a two-rule catalogue with no forging key. The
 * tests check that app start builds its parts and that a sync stores the verified catalogue and
 * logs it in the journal. They also check that a forged or older catalogue is refused while the
 * stored one is kept, and that the native core receives the catalogue when the tunnel starts and a
 * newer one while it runs. The core's state is read through a reflective debug snapshot.
 */
package com.torsanex.app.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.TorsanexApplication;
import com.torsanex.app.connection.TunnelController;
import com.torsanex.app.transport.nativecore.NativeBridge;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.controlplane.ControlPlane;

@RunWith(RobolectricTestRunner.class)
public class RoutingCatalogSyncTest {
    /**
     * One rule per line with four tab-separated fields: name, match kind, pattern and action.
     */
    private static final String RULES = "ru\tsuffix\tru\tdirect\ngosuslugi\texact\twww.gosuslugi.ru\tdirect\n";
    private static ControlPlane server;
    private final TorsanexApplication app = (TorsanexApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * The server outlives each test, so its catalogue settings are reset here to keep one test's
     * changes from reaching the next.
     */
    @Before
    public void firstCatalogue() {
        server.routing.version = 1;
        server.routing.rules = RULES;
        server.routing.forger = null;
    }

    @Test
    public void appStartBuildsItsPartsAndSyncStoresVerifiedCatalogue() throws Exception {
        assertNotNull(app.getTunnelController());
        assertNotNull(app.getQuotaMonitor());
        assertNotNull(app.getApkUpdateManager());

        // The stored catalogue's serialized bytes must equal the served rules text byte for byte.
        RoutingCatalogSync.refresh(app);
        RoutingCatalogVerifier.Verified stored = RoutingCatalogSync.current(app);
        assertEquals(1, stored.version);
        assertEquals(server.routing.rules,
                new String(stored.catalog.getSerialized(), StandardCharsets.US_ASCII));
        // The journal's newest entry records the version the server offered, here 1.
        assertEquals(1, journal().get(journal().size() - 1).availableVersion);
    }

    @Test
    public void refusesForgedOrOlderCatalogueAndKeepsStoredOne() throws Exception {
        // Version 5 is stored first. Version 6 signed with a freshly generated EC key is rejected,
        // and version 4 is rejected as older than 5.
        server.routing.version = 5;
        RoutingCatalogSync.refresh(app);
        server.routing.version = 6;
        server.routing.forger = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        assertEquals(RoutingCatalogUpdater.Outcome.REJECTED, RoutingCatalogSync.refresh(app));
        server.routing.forger = null;
        server.routing.version = 4;
        assertEquals(RoutingCatalogUpdater.Outcome.REJECTED, RoutingCatalogSync.refresh(app));

        // After both rejections the stored catalogue is still 5, and the last journal entry lists
        // 5 as both the previous and the available version.
        assertEquals(5, RoutingCatalogSync.current(app).version);
        RoutingUpdateJournal.Entry last = journal().get(journal().size() - 1);
        assertEquals(5, last.previousVersion);
        assertEquals(5, last.availableVersion);
    }

    @Test
    @Config(shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
            DeviceHost.Descriptor.class, DeviceHost.Connectivity.class})
    public void catalogueReachesCoreAtStartAndNewerOneWhileItRuns() throws Exception {
        // The catalogue is synced before connecting, so the core starts with the two rules.
        DeviceHost.boot();
        RoutingCatalogSync.refresh(app);
        TunnelController controller = app.getTunnelController();
        // The profile is fetched automatically first; runUntil waits up to 30,000 ms for each
        // state change.
        controller.retryAutomaticEnrollment();
        assertTrue(DeviceHost.runUntil(() -> controller.getStatus().isStoredProfilePresent(), 30_000));
        controller.connect();
        assertTrue(DeviceHost.runUntil(() -> controller.getStatus().isTunnelActive(), 30_000));
        // The config the core started with routes by the two rules; no update came yet.
        assertEquals("sessions=1 dnsNamespaces=1 policy=0/2", snapshot());

        // A third rule and version 2 are served; after the sync the snapshot's policy field
        // changes from 0/2 to 2/3 while the tunnel runs.
        server.routing.version = 2;
        server.routing.rules += "yandex\tsuffix\tyandex.ru\tdirect\n";
        RoutingCatalogSync.refresh(app);
        assertEquals("sessions=1 dnsNamespaces=1 policy=2/3", snapshot());
        controller.disconnect();
        assertTrue(DeviceHost.runUntil(() -> !controller.getStatus().isTunnelActive(), 30_000));
    }

    /**
     * debugSnapshot is a non-public static method, so it is made accessible and invoked with a
     * null receiver.
     */
    private static String snapshot() throws Exception {
        Method snapshot = NativeBridge.class.getDeclaredMethod("debugSnapshot");
        snapshot.setAccessible(true);
        return (String) snapshot.invoke(null);
    }

    /**
     * Reads the journal file from the no-backup directory and decodes it and its entries against
     * the current time in seconds.
     */
    private List<RoutingUpdateJournal.Entry> journal() throws Exception {
        return RoutingUpdateJournal.decode(Files.readAllBytes(new File(app.getNoBackupFilesDir(),
                "routing/routing-journal-v1.txt").toPath()), System.currentTimeMillis() / 1000)
                .entries(System.currentTimeMillis() / 1000);
    }
}
