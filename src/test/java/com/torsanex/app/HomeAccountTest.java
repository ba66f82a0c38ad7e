/*
 * Drives the home screen's account, Telegram sign-in, promo and sharing flows under Robolectric,
 * with a ControlPlane server and DeviceHost acting as the device. Each test boots the device again
 * and launches the activity through start(). It then alternates taps with DeviceHost.until waits,
 * because the app's work only completes on later looper turns and service starts. Dialog contents
 * are located by their text, hint or content description through find(). Activities the app
 * launches are read back in order through started(), which consumes the queue as it searches.
 */
package com.torsanex.app;

import static com.torsanex.app.DeviceHost.answerConsent;
import static com.torsanex.app.DeviceHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsanex.app.ui.ShareQrView;
import com.torsanex.app.ui.SharingLinks;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stub.controlplane.ControlPlane;

/** Account, sign-in and sharing from the home screen, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
        DeviceHost.Descriptor.class, DeviceHost.Connectivity.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeAccountTest {
    private ControlPlane server;
    private Activity home;

    @Before
    public void device() throws Exception {
        // Listens on the port of the build's enrollment URL, which is the address the app is built
        // to call.
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        DeviceHost.boot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        // The server is stopped after each test so that the next test can listen on the same port.
        server.stop();
    }

    @Test
    public void signInConnectsThroughTheGateLinksWithTheCodeAndShares() throws Exception {
        // The enrolled profile's own connect is refused, so sign-in has to connect.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // With the prepare result set, VpnService.prepare returns this intent, so DeviceHost's
        // establish() returns null until answerConsent with RESULT_OK clears it.
        start();
        // Refusing leaves the tunnel down, so sign-in has to raise it itself.
        answerConsent(home, Activity.RESULT_CANCELED);
        until(() -> home.findViewById(R.id.homeAccountOffer).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.homeAccountAction).performClick();
        // The dialog's root content view; every later lookup in this panel searches under it, so
        // the same reference keeps working as the panel's contents change.
        View panel = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertNotNull(find(panel, "Подключаем VPN для входа…"));
        // Granting clears the prepare result, so the next establish() returns a TUN.
        answerConsent(home, Activity.RESULT_OK);
        // started() discards any activities launched earlier and returns the first ACTION_VIEW;
        // its path and fragment are used below.
        URI handoff = URI.create(started(Intent.ACTION_VIEW).getDataString());
        assertEquals("/v1/account/open", handoff.getPath());
        until(() -> text(home.findViewById(R.id.protectionTitle)).equals("VPN ПОДКЛЮЧЁН"));

        // The handoff page's script posts its fragment; the sign-in service claims the link.
        HttpURLConnection open = (HttpURLConnection) handoff.toURL().openConnection();
        open.setDoOutput(true);
        try (OutputStream body = open.getOutputStream()) {
            body.write(handoff.getFragment().getBytes(StandardCharsets.US_ASCII));
        }
        // A 204 answer means the server accepted the posted fragment as the claim on this link.
        assertEquals(204, open.getResponseCode());
        find(panel, "Обновить").performClick();
        // The prompt names the account the server holds, so the expected text is built from
        // server.accounts.
        until(() -> find(panel, "Аккаунт Telegram " + server.accounts.telegram + ": введите код из бота") != null);
        EditText code = (EditText) find(panel, "Код из Telegram");
        // This picks a code that always differs from the server's: 00000001 when the real code is
        // 00000000, otherwise 00000000, so the first attempt must be rejected.
        code.setText(server.accounts.code.equals("00000000") ? "00000001" : "00000000");
        find(panel, "Подтвердить").performClick();
        until(() -> "Неверный код".equals(String.valueOf(code.getError())));
        code.setText(server.accounts.code);
        find(panel, "Подтвердить").performClick();
        until(() -> find(panel, "Бесплатный доступ · 300 МБ в сутки · Telegram привязан") != null);
        // The link is stored in preferences as well as shown on screen.
        assertTrue(home.getSharedPreferences("nordval-home-account-v1", 0).getBoolean("linked", false));
        assertEquals(View.GONE, home.findViewById(R.id.homeAccountOffer).getVisibility());
        home.findViewById(R.id.homeAccountAction).performClick();
        // Once linked, the same action button opens the bot instead of the sign-in panel.
        assertEquals("tg://resolve?domain=" + SharingLinks.BOT_USERNAME + "&start=account", started(Intent.ACTION_VIEW).getDataString());

        home.findViewById(R.id.homeShareAction).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        until(() -> find(sheet, "Копировать") != null);
        // The QR view is found through its content description.
        assertTrue(find(sheet, "QR-код ссылки-приглашения") instanceof ShareQrView);
        find(sheet, "Копировать").performClick();
        String landing = String.valueOf(home.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText());
        // The copied link must point at the local server's invite path and carry a 43-character
        // token of letters, digits, '_' and '-'.
        assertTrue(landing, landing.matches("https://127\\.0\\.0\\.1:[0-9]+/v1/invite/nvr_[A-Za-z0-9_-]{43}"));
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast());
        find(sheet, "Отправить").performClick();
        assertEquals("Попробуй Торсанекс VPN: " + landing, started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unlinkedShareTrialPromoAndCancelAreRefusedOrUndone() throws Exception {
        // boot() has already granted consent here, so the profile connects without help.
        start();
        until(() -> text(home.findViewById(R.id.protectionTitle)).equals("VPN ПОДКЛЮЧЁН"));
        home.findViewById(R.id.homeShareAction).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Sharing is refused until an account is linked.
        until(() -> find(sheet, "Войдите через Telegram, чтобы делиться ссылкой") != null);

        home.findViewById(R.id.accessButton).performClick();
        View panel = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Both conditions are tested in one check, so the panel text and the refusal toast must
        // both be present on the same pass.
        until(() -> find(panel, "Бесплатный доступ · 300 МБ в сутки") != null
                && "Промокод не принят".equals(ShadowToast.getTextOfLatestToast()));
        find(panel, "Есть промокод?").performClick();
        EditText promo = (EditText) find(panel, "Промокод");
        promo.setText("SPRING-2026");
        find(panel, "Применить").performClick();
        // A rejected code is reported as the field's error.
        until(() -> "Промокод не принят".equals(String.valueOf(promo.getError())));

        // The tunnel is up, so the gate lets the link start at once; it is then cancelled.
        find(panel, "Войти через Telegram").performClick();
        // The returned intent is not needed; finding the VIEW intent is enough to show that the
        // link started.
        started(Intent.ACTION_VIEW);
        find(panel, "Отменить").performClick();
        // The cancel control hides once the pending link is cancelled.
        until(() -> find(panel, "Отменить").getVisibility() == View.GONE);
        // The pending link is gone from storage; the empty default means a missing key also
        // passes.
        assertEquals("", home.getSharedPreferences("nordval-account-pending-v1", 0).getString("link", ""));
    }

    // Launches through the package's launch intent, as a launcher would; setup() runs the activity
    // to resumed, and home is kept for the helpers.
    private void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(NordvalActivity.class, launch).setup().get();
    }

    /** The next activity started with this action; others started before it are passed over. */
    private Intent started(String action) throws Exception {
        // A one-slot array lets the lambda hand its match back, because a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        until(() -> {
            // Each call removes the intent from the queue, so non-matching launches are discarded
            // and a later call cannot see them; if no intent matches within 30 s, until fails the
            // test.
            while ((found[0] = shadowOf(home).getNextStartedActivity()) != null) {
                if (action.equals(found[0].getAction())) return true;
            }
            return false;
        });
        return found[0];
    }

    /** The shown view whose text, hint or description is one of these. */
    private static View find(View view, String... texts) {
        // A node matches on its content description (a null one reads as "null"), or, for a
        // TextView, on its text or hint; a node is checked before its children, so the first match
        // in pre-order wins.
        for (String text : texts) {
            if (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView
                    && (text.equals(text(view)) || text.equals(String.valueOf(((TextView) view).getHint())))) {
                return view;
            }
        }
        // The loop condition also does the type check, so the loop never runs for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), texts);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

}
