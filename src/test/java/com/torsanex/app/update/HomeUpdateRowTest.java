/*
 * Opens the home activity against a local control plane and follows the update row: hidden after
 * the start-up check fails, showing the version and a download action when a release is available,
 * then the downloaded text and an install action. The server is started and stopped inside the
 * test. The published artifact is damaged after publishing, so the first automatic download fails
 * and the release stays available. The file is then restored so that tapping the action downloads
 * it successfully.
 */
package com.torsanex.app.update;

import static com.torsanex.app.DeviceHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.NordvalActivity;
import com.torsanex.app.R;
import com.torsanex.app.TorsanexApplication;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.controlplane.ControlPlane;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageHost.Archives.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeUpdateRowTest {
    @Test
    public void availableUpdateShowsTheRowAndItsActionDownloads() throws Exception {
        ControlPlane server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        try {
            Activity home = Robolectric.buildActivity(NordvalActivity.class).setup().get();
            ApkUpdateManager manager = ((TorsanexApplication) home.getApplication()).getApkUpdateManager();
            TextView status = home.findViewById(R.id.homeUpdateStatus);
            TextView action = home.findViewById(R.id.homeUpdateAction);
            // The start-up check ends before the host gives the installed app its signer.
            until(() -> manager.getState().stage == ApkUpdateManager.Stage.ERROR);
            // In the ERROR stage the status row stays hidden.
            assertEquals(View.GONE, status.getVisibility());
            PackageHost.signInstalledApp(home);

            // The artifact is damaged on the server, so the download fails and the release stays
            // available.
            byte[] apk = Files.readAllBytes(new File(System.getProperty("torsanex.controlplane.keys"),
                    "app-release.apk").toPath());
            File published = File.createTempFile("release", ".apk");
            Files.write(published.toPath(), apk);
            server.releases.publish("debug", published, 62, "0.62");
            // Flipping the lowest bit of byte 100 after publishing damages the artifact; the
            // second flip further down restores the original bytes.
            apk[100] ^= 1;
            Files.write(published.toPath(), apk);
            manager.check();
            // The failed automatic download ends in an AVAILABLE that is not user-initiated, and
            // the action button has to be visible before its text is read.
            until(() -> manager.getState().stage == ApkUpdateManager.Stage.AVAILABLE
                    && !manager.getState().userInitiated && action.getVisibility() == View.VISIBLE);
            assertEquals("Доступна версия 0.62", status.getText().toString());
            assertEquals("Скачать", action.getText().toString());

            apk[100] ^= 1;
            Files.write(published.toPath(), apk);
            // The tap starts the download again, now against the restored file, which succeeds and
            // turns the action into install.
            action.performClick();
            until(() -> "Обновление загружено".equals(status.getText().toString()));
            assertEquals("Установить", action.getText().toString());
        } finally {
            server.stop();
        }
    }

}
