/*
 * Drives the two activities as Android starts them, against a ControlPlane server opened for each
 * test on the port of BuildConfig.ENROLLMENT_URL. The first test walks the home screen through
 * automatic enrollment, a refused and then a granted VPN consent, a connect and a disconnect,
 * while a MainActivity opened from the settings button shows the same state. The second test works
 * the technical screen: the support code, profile import and delete, the diagnostics consent
 * switch and a diagnostics export. Both tests wait with DeviceHost.until, and file pickers are
 * answered through pick.
 */
package com.torsanex.app;

import static com.torsanex.app.DeviceHost.answerConsent;
import static com.torsanex.app.DeviceHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stub.controlplane.ControlPlane;

/** The two screens as Android starts them, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
        DeviceHost.Descriptor.class, DeviceHost.Connectivity.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeScreenTest {
    // Created in device() and stopped in stopServer(), so each test gets its own server.
    private ControlPlane server;

    @Before
    public void device() throws Exception {
        // Started here, once the sandbox's security providers are in place, as for a run.
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        DeviceHost.boot();
        // Granted before any screen is built, so the screens start with notifications already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void homeEnrollsAsksConsentConnectsAndDisconnects() throws Exception {
        // A non-null prepare result makes VpnService.prepare report that consent is still needed,
        // so each connect first asks for it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the home screen receives the same intent
        // the launcher would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(NordvalActivity.class, launch).setup().get();
        // Waits for enrollment to finish: the free-access title and the quota line, where the 300
        // MB daily allowance is shown as 300,0 with a comma decimal, followed by the reset-time
        // line.
        until(() -> text(home, R.id.protectionTitle).equals("БЕСПЛАТНЫЙ ДОСТУП")
                && text(home, R.id.accessSummary).equals("Осталось 300,0 МБ\nСброс в 00:00 МСК"));
        // The enrolled profile connects by itself, which asks for the consent; it is refused.
        answerConsent(home, Activity.RESULT_CANCELED);
        home.findViewById(R.id.settingsButton).performClick();
        // The click only records the intent, because Robolectric does not start activities, so the
        // test builds MainActivity from that intent itself.
        Intent settings = shadowOf(home).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        // The consent refused on the home screen is reported on this separate screen, so the
        // status reaches screens other than the one that asked.
        until(() -> text(main, R.id.statusText).equals("Системное разрешение VPN не выдано"));

        home.findViewById(R.id.connectButton).performClick();
        // This time the consent is granted, so the connect goes through.
        answerConsent(home, Activity.RESULT_OK);
        until(() -> text(home, R.id.protectionTitle).equals("VPN ПОДКЛЮЧЁН"));
        // Once connected, the button's content description changes to the disconnect action.
        assertEquals("Отключить VPN", home.findViewById(R.id.connectButton).getContentDescription());
        home.findViewById(R.id.connectButton).performClick();
        // Both screens must show the disconnect: the technical status reads disconnected, and the
        // home title falls back to free access.
        until(() -> text(main, R.id.statusText).equals("VPN отключён")
                && text(home, R.id.protectionTitle).equals("БЕСПЛАТНЫЙ ДОСТУП"));
    }

    @Test
    public void technicalScreenImportsDeletesAndExportsDiagnostics() throws Exception {
        // The controller is kept so the screen can be paused and resumed below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = screen.get();
        // The first upload of the enrolled device's journal creates the identity of its support code.
        until(() -> text(main, R.id.profileText).equals("Профиль: Бесплатный доступ · 300 МБ/сутки")
                && !server.events.isEmpty());
        // The support code is checked only after this pause and resume, which follow the wait that
        // saw the first upload reach the server.
        screen.pause().resume();
        // Exactly twelve lowercase hex digits must follow the label.
        until(() -> text(main, R.id.diagnosticsCode).matches("Код поддержки: [0-9a-f]{12}"));

        File picked = new File(main.getCacheDir(), "picked.conf");
        // Written to the cache directory, from where pick returns it as a file URI.
        Files.write(picked.toPath(), PROFILE.getBytes(StandardCharsets.UTF_8));
        pick(main, R.id.importButton, Intent.ACTION_OPEN_DOCUMENT, picked);
        until(() -> text(main, R.id.profileText).equals("Профиль: Профиль AWG 3.1")
                && text(main, R.id.statusText).equals("Профиль AWG 3.1 сохранён зашифрованно"));
        // Deleting the imported profile leaves no profile, and the export below records that as
        // the NO_PROFILE phase.
        main.findViewById(R.id.deleteButton).performClick();
        until(() -> text(main, R.id.profileText).equals("Профиль не загружен"));

        View consent = main.findViewById(R.id.diagnosticsConsent);
        // The first click turns sending off. The read uses true as its default, so the check would
        // not pass if the key had never been written.
        consent.performClick();
        assertTrue(text(main, R.id.privacyNote).endsWith("Диагностика хранится только на устройстве"));
        assertFalse(main.getSharedPreferences("diagnostic-consent", 0).getBoolean("send", true));
        consent.performClick();
        // The second click turns sending back on, and the default of false guards the check in the
        // same way.
        assertTrue(main.getSharedPreferences("diagnostic-consent", 0).getBoolean("send", false));

        File saved = new File(main.getCacheDir(), "diagnostics.json");
        pick(main, R.id.exportDiagnostics, Intent.ACTION_CREATE_DOCUMENT, saved);
        until(() -> "Диагностика сохранена".equals(ShadowToast.getTextOfLatestToast()));
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The export is a JSON array of objects and contains the NO_PROFILE phase left by the
        // delete; the JSON text doubles as the failure message.
        assertTrue(json, json.startsWith("[{") && json.contains("\"phase\":\"NO_PROFILE\""));
    }

    // Clicks a button that starts an activity for a result, checks that activity's action, then
    // answers it with RESULT_OK and the file's URI as data, as a document picker would.
    private static void pick(Activity main, int button, String action, File file) {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    // The profile fed through the import picker; after import the screen names it as the AWG 3.1
    // profile.
    private static final String PROFILE = "[Interface]\n"
            + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.8.0.2/32\nJc = 4\nJmin = 40\nJmax = 70\nS1 = 15\nS2 = 18\nS3 = 20\nS4 = 23\n"
            + "H1 = 1000000-1999999\nH2 = 2000000-2999999\nH3 = 3000000-3999999\nH4 = 4000000-4999999\n"
            + "HeaderProtectionKey = HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw=\n"
            + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "Endpoint = 192.88.99.1:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n";
}
