/*
 * Exercises the home screen's split-tunnel routing dialogs and server sheet under Robolectric,
 * with a ControlPlane server and the DeviceHost device. Setup installs two launchable apps, each
 * with its own uid, then waits for the profile to connect by itself, so every test starts with the
 * tunnel up. The routing test walks the two-step dialog through choose() and save(). It then reads
 * the outcome back three ways: the toast, RoutingPreferences.load(), and the disallowed
 * applications that DeviceHost recorded at the next establish().
 */
package com.torsanex.app;

import static com.torsanex.app.DeviceHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsanex.app.routing.ReviewedApplicationCatalog;
import com.torsanex.app.routing.RoutingMode;
import com.torsanex.app.routing.RoutingPreferences;
import com.torsanex.app.routing.RoutingSettings;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stub.controlplane.ControlPlane;

/** Split tunnelling and the server sheet from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
        DeviceHost.Descriptor.class, DeviceHost.Connectivity.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeRoutingTest {
    private ControlPlane server;
    private Application app;
    private Activity home;

    @Before
    public void startHome() throws Exception {
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        DeviceHost.boot();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // install() gives each app a launcher entry and maps its uid to that one package.
        install("org.example.maps", 10123);
        install("org.example.notes", 10124);
        home = Robolectric.buildActivity(NordvalActivity.class).setup().get();
        // The enrolled profile connects by itself.
        until(() -> text(R.id.protectionTitle).equals("VPN ПОДКЛЮЧЁН"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void routingChoicesAreCheckedSavedAndAppliedAtTheNextConnect() throws Exception {
        // An app that stops being selectable while the list is open is refused.
        choose(1, "Приложения без VPN", 1);
        // Mapping uid 10124 to a second package makes the notes app, which is already ticked, no
        // longer selectable while the dialog is still open.
        shadowOf(app.getPackageManager()).setPackagesForUid(10124, "org.example.notes", "org.example.twin");
        save();
        until(() -> "Не сохранено: Application is not selectable".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing from the refused save is stored: a fresh install still loads AUTO_APPS with no
        // exclusions.
        assertEquals(RoutingMode.AUTO_APPS, new RoutingPreferences(app).load().getMode());
        assertEquals(Collections.emptySet(), new RoutingPreferences(app).load().getExcludedPackages());

        // Item 0 is the maps app, as the disallowed list below confirms.
        choose(1, "Приложения без VPN", 0);
        save();
        until(() -> text(R.id.routingModeLabel).equals("Выбранные приложения мимо VPN"));
        // The first tap disconnects and the second reconnects; the saved choice only reaches the
        // tunnel through the new establish().
        home.findViewById(R.id.connectButton).performClick();
        until(() -> text(R.id.protectionTitle).equals("БЕСПЛАТНЫЙ ДОСТУП"));
        home.findViewById(R.id.connectButton).performClick();
        until(() -> text(R.id.protectionTitle).equals("VPN ПОДКЛЮЧЁН"));
        // DeviceHost.established holds the VpnConfig from that latest establish().
        assertEquals(Arrays.asList("org.example.maps"), DeviceHost.established.disallowedApplications);

        // Mode 2's list picks catalog apps to keep in the tunnel; ticking item 0 opts the first
        // catalog entry out of the automatic bypass.
        choose(2, "Оставить в VPN", 0);
        save();
        until(() -> text(R.id.routingModeLabel).equals("Российские приложения мимо VPN"));
        RoutingSettings saved = new RoutingPreferences(app).load();
        assertEquals(RoutingMode.AUTO_APPS, saved.getMode());
        // The manual exclusion from the earlier save survives the mode change.
        assertEquals(Collections.singleton("org.example.maps"), saved.getExcludedPackages());
        assertEquals(Collections.singleton(ReviewedApplicationCatalog.entries().get(0).getPackageName()),
                saved.getAutomaticOptOutPackages());
    }

    @Test
    public void anUpgradedInstallWithoutAStoredModeStaysOnTheFullTunnel() throws Exception {
        // commit() writes synchronously, so load() below sees no stored mode.
        app.getSharedPreferences("nordval-routing-v1", 0).edit().clear().commit();
        // boot() set both install times equal; moving the update time 60 s later makes the install
        // look upgraded, and load() then returns FULL instead of the AUTO_APPS that a fresh
        // install gets.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime += 60_000;
        assertEquals(RoutingMode.FULL, new RoutingPreferences(app).load().getMode());
    }

    @Test
    public void serverSheetHasNoReserveControlsForANonOwner() {
        home.findViewById(R.id.serverButton).performClick();
        // The sheet must hold exactly these two texts, in this order; any further TextView, such
        // as a reserve control, would break the equality.
        assertEquals(Arrays.asList(app.getString(R.string.nordval_server_auto),
                app.getString(R.string.nordval_server_details)),
                texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), new ArrayList<>()));
    }

    /** Taps the routing label, picks a mode and ticks one app of the list that follows. */
    private void choose(int mode, String list, int item) throws Exception {
        // The first dialog offers the modes; clicking one replaces it with the app list, and the
        // wait checks that list's title before an item is ticked.
        home.findViewById(R.id.routingModeLabel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        until(() -> list.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void save() {
        // Acts on whichever alert dialog is the latest one, which is the app list after choose().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void install(String name, int uid) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(name, name + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package a launchable app.
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
        packages.setPackagesForUid(uid, name);
    }

    private static List<String> texts(View view, List<String> into) {
        // Texts are collected in pre-order; buttons are TextViews too, so their labels are
        // included.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

}
