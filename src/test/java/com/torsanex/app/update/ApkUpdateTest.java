/*
 * Drives ApkUpdateManager against the local control plane's release feed through checking,
 * downloading, opening an install session and handling the installer's answers, and checks that
 * bad releases are refused. The server starts once per class. Before each test the app waits for
 * its start-up check to end in ERROR, then gets its signer and a published version 62 release.
 * Package-manager and installer behaviour comes from PackageHost's shadows, so an install status
 * arrives only when the test calls installerAnswers. await polls the manager's state and then
 * asserts the expected stage.
 */
package com.torsanex.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.TorsanexApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;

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
@Config(shadows = {PackageHost.Archives.class, PackageHost.Session.class})
public class ApkUpdateTest {
    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    private static ControlPlane server;
    // The directory named by this system property holds the release APKs and the app's signing
    // store.
    private static final File KEYS = new File(System.getProperty("torsanex.controlplane.keys"));
    private final TorsanexApplication app = (TorsanexApplication) RuntimeEnvironment.getApplication();
    private ApkUpdateManager manager;

    @BeforeClass
    public static void start() throws Exception {
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void device() throws Exception {
        manager = app.getApkUpdateManager();
        // The start-up check ends before the host gives the installed app its signer.
        await(ApkUpdateManager.Stage.ERROR);
        PackageHost.signInstalledApp(app);
        server.releases.publish("debug", new File(KEYS, "app-release.apk"), 62, "0.62");
    }

    @Test
    public void findsDownloadsResumesAndInstallsNewerRelease() throws Exception {
        // The server cuts the first transfer after 700 bytes. The assertion then looks for a
        // resumed request for bytes=700- on an artifact path named by a 64-hex digest.
        server.releases.cutAfter = 700;
        manager.check();
        await(ApkUpdateManager.Stage.DOWNLOADED);
        assertEquals(62, manager.getState().versionCode);
        assertTrue(server.received.toString(), server.received.stream().anyMatch(
                request -> request.matches("/v1/releases/artifacts/[a-f0-9]{64}\\.apk bytes=700-")));

        manager.prepareInstallation();
        await(ApkUpdateManager.Stage.AWAITING_CONFIRMATION);
        // Only one session exists at this point, so the first one is the update's.
        int session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // A pending-user-action status that carries the confirm intent moves the manager to
        // INSTALLER_OPENED, and the manager starts that intent as an activity.
        PackageHost.installerAnswers(app, session, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM)));
        assertEquals(ApkUpdateManager.Stage.INSTALLER_OPENED, manager.getState().stage);
        assertEquals(CONFIRM, shadowOf(app).getNextStartedActivity().getAction());
        PackageHost.installerAnswers(app, session, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(ApkUpdateManager.Stage.INSTALLED, manager.getState().stage);
    }

    @Test
    public void refusesForgedForeignOrCorruptRelease() throws Exception {
        // Release metadata signed with a freshly generated EC key, unknown to the app, ends the
        // check in ERROR.
        server.releases.forger = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        manager.check();
        await(ApkUpdateManager.Stage.ERROR);
        server.releases.forger = null;

        // A release made from foreign-release.apk is refused as well.
        server.releases.publish("debug", new File(KEYS, "foreign-release.apk"), 63, "0.63");
        manager.check();
        await(ApkUpdateManager.Stage.ERROR);

        // The artifact changes on the server after it was published.
        File copy = File.createTempFile("release", ".apk");
        Files.copy(new File(KEYS, "app-release.apk").toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        server.releases.publish("debug", copy, 63, "0.63");
        // The file is changed after it was published, so its content no longer matches what was
        // published.
        try (RandomAccessFile file = new RandomAccessFile(copy, "rw")) {
            file.seek(100);
            file.write(~file.read());
        }
        manager.check();
        // The download of the changed file fails, yet the check still leaves version 63 available.
        await(ApkUpdateManager.Stage.AVAILABLE);
        assertEquals(63, manager.getState().versionCode);
    }

    private void await(ApkUpdateManager.Stage stage) throws InterruptedException {
        // A check's AVAILABLE turns into the download at once; only a later AVAILABLE counts.
        for (int i = 0; i < 400 && (manager.getState().isBusy() || manager.getState().stage != stage
                || stage == ApkUpdateManager.Stage.AVAILABLE && manager.getState().userInitiated); i++) {
            Thread.sleep(25);
        }
        assertEquals(stage, manager.getState().stage);
    }
}
