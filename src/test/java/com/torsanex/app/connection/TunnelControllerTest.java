/*
 * Drives TunnelController against the DeviceHost shadows and a ControlPlane server shared by the
 * whole class, watching the status messages the controller publishes. The pilot test covers a
 * pilot profile file, VPN consent and the one-time resume, then import validation and delete. The
 * connect test checks the established VPN interface, the routing exclusion, the native core
 * counters and the notification. The failure test covers a failed connectivity probe and a missing
 * consent. Each test builds its controller through start(), whose listener fills messages, and
 * await() checks both that list and the current status.
 */
package com.torsanex.app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.Uri;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.DeviceHost;
import com.torsanex.app.routing.RoutingMode;
import com.torsanex.app.routing.RoutingPreferences;
import com.torsanex.app.routing.RoutingSettings;
import com.torsanex.app.transport.nativecore.NativeBridge;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import stub.controlplane.ControlPlane;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
                DeviceHost.Descriptor.class, DeviceHost.Connectivity.class})
public class TunnelControllerTest {
    // profile() fills in the S1 value; the MTU, addresses and AllowedIPs here are what the connect
    // test expects on the interface.
    private static final String PROFILE = "[Interface]\n"
            + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.8.0.2/32, fd00::2/128\nMTU = 1280\n"
            + "Jc = 4\nJmin = 40\nJmax = 70\nS1 = %d\nS2 = 18\nS3 = 20\nS4 = 23\n"
            + "H1 = 1000000-1999999\nH2 = 2000000-2999999\nH3 = 3000000-3999999\nH4 = 4000000-4999999\n"
            + "HeaderProtectionKey = HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw=\n"
            + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "Endpoint = 192.88.99.1:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n";
    // Static and started once for the class; the failure test replaces it, so stopServer() stops
    // whichever instance is current.
    private static ControlPlane server;
    private final Context context = RuntimeEnvironment.getApplication();
    // A copy-on-write list lets listener callbacks append while await reads the list from the test
    // thread.
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private TunnelController controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        DeviceHost.boot();
    }

    @Test
    public void pilotProfileReconnectsOnceThenImportAndDelete() throws Exception {
        // Written before start(), so the new controller finds the pilot profile file.
        Files.write(new File(context.getFilesDir(), "pilot-profile.conf").toPath(), profile(15));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        start();
        await("Готово к подключению");
        // Without the consent the pilot profile waits for the next resume.
        controller.resumePilotConnectionIfRequested();
        // The condition is never true, so this waits out the whole limit of 300 to show that
        // nothing is established without consent.
        DeviceHost.runUntil(() -> false, 300);
        assertNull(DeviceHost.established);
        // A null prepare result means consent is already granted.
        ShadowVpnService.setPrepareResult(null);
        controller.resumePilotConnectionIfRequested();
        await("VPN подключён, интернет доступен");
        controller.disconnect();
        await("VPN отключён");
        // After a disconnect, a further resume must not reconnect: the status stays disconnected.
        controller.resumePilotConnectionIfRequested();
        DeviceHost.runUntil(() -> false, 300);
        assertEquals("VPN отключён", controller.getStatus().getMessage());

        // S1 = 5 is below the minimum of 12 named in the rejection message, so this import is
        // refused, while S1 = 16 then passes.
        controller.importProfile(file(profile(5)));
        await("Файл не принят: обязательны S1–S4 не меньше 12");
        controller.importProfile(file(profile(16)));
        await("Профиль AWG 3.1 сохранён зашифрованно");
        controller.deleteProfile();
        await("Добавьте профиль AWG 3.1");
        assertEquals(ConnectionPhase.NO_PROFILE, controller.getStatus().getPhase());
        assertFalse(controller.getStatus().isStoredProfilePresent());
    }

    @Test
    public void connectRunsCoreOnEstablishedInterfaceAndDisconnectReleasesIt() throws Exception {
        // A launchable package with uid 10123 is excluded through the routing settings, which are
        // saved before the connect.
        String excluded = installLaunchable("org.example.maps", 10123);
        new RoutingPreferences(context).save(new RoutingSettings(RoutingMode.EXCLUDE_APPS,
                Collections.singleton(excluded)));
        importAndConnect();
        // Compares from the first tunnel-creating message onward, which skips the earlier import
        // messages; the order must match exactly.
        assertEquals(Arrays.asList("Создаю системный VPN-туннель…", "VPN включён", "VPN подключён",
                "VPN подключён, интернет доступен"), messages.subList(
                messages.indexOf("Создаю системный VPN-туннель…"), messages.size()));
        assertEquals(ConnectionPhase.INTERNET_CONFIRMED, controller.getStatus().getPhase());
        // 1280 comes from the profile's MTU line.
        assertEquals(1280, DeviceHost.established.mtu);
        // Both addresses carry their prefix lengths, 32 and 128, in profile order.
        assertEquals(Arrays.asList(new LinkAddress(InetAddress.getByName("10.8.0.2"), 32),
                new LinkAddress(InetAddress.getByName("fd00::2"), 128)), DeviceHost.established.addresses);
        assertEquals(Arrays.asList(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0),
                new IpPrefix(InetAddress.getByName("::"), 0)), DeviceHost.established.routes.stream()
                .map(RouteInfo::getDestination).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(excluded), DeviceHost.established.disallowedApplications);
        assertEquals(1, DeviceHost.established.underlyingNetworks.length);
        // One native session and one DNS namespace exist while the tunnel is up.
        assertEquals("sessions=1 dnsNamespaces=1", debugSnapshot());
        assertTrue(controller.getStatus().isTunnelActive());
        // The first posted notification carries the same status text as the controller.
        assertEquals("VPN подключён, интернет доступен", shadowOf(context.getSystemService(
                NotificationManager.class)).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.disconnect();
        await("VPN отключён");
        // After the disconnect both counters are back to zero and the tun descriptor is closed.
        assertEquals("sessions=0 dnsNamespaces=0", debugSnapshot());
        assertFalse(DeviceHost.tun.getFileDescriptor().valid());
        assertFalse(controller.getStatus().isTunnelActive());
    }

    @Test
    public void failedProbeDegradesAndMissingConsentFailsTheConnect() throws Exception {
        // With the server down the connectivity probe fails, so the tunnel comes up in the
        // DEGRADED phase.
        server.stop();
        try {
            importAndConnect("VPN включён, проверка связи не прошла");
            assertEquals(ConnectionPhase.DEGRADED, controller.getStatus().getPhase());
        } finally {
            // Restarted in finally and stored in the static field, so stopServer() and later tests
            // have a running server.
            server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        }
        controller.disconnect();
        await("VPN отключён");

        // Consent is required again, and the connect without it must end with no native sessions
        // left.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        controller.connect();
        await("Не удалось запустить VPN");
        assertEquals("sessions=0 dnsNamespaces=0", debugSnapshot());
        controller.reportVpnPermissionDenied();
        await("Системное разрешение VPN не выдано");
    }

    // With no argument, waits for the full connected message; otherwise waits for the first
    // argument.
    private void importAndConnect(String... connected) throws Exception {
        start();
        controller.importProfile(file(profile(15)));
        await("Профиль AWG 3.1 сохранён зашифрованно");
        controller.connect();
        await(connected.length == 0 ? "VPN подключён, интернет доступен" : connected[0]);
    }

    private void start() {
        controller = new TunnelController(context);
        // Every status message is appended to messages in order.
        controller.addListener(status -> messages.add(status.getMessage()));
    }

    private void await(String message) throws InterruptedException {
        // The message must have been published and must also be the current one, so a message that
        // was passed over on the way to another does not count. The limit is 30_000.
        boolean seen = DeviceHost.runUntil(() -> messages.contains(message)
                && message.equals(controller.getStatus().getMessage()), 30_000);
        assertTrue(message + " not in " + messages, seen);
    }

    private static byte[] profile(int s1) {
        // The %d in PROFILE takes the S1 value; for example, profile(15) gives S1 = 15.
        return String.format(PROFILE, s1).getBytes(StandardCharsets.UTF_8);
    }

    private Uri file(byte[] content) throws Exception {
        // Each call creates a new temp file in the cache directory, so no two imports share a
        // file.
        File file = File.createTempFile("profile", ".conf", context.getCacheDir());
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    // Registers a package with a launcher activity and maps its uid back to its name, so it
    // appears as an installed, launchable app that can be excluded from routing.
    private String installLaunchable(String name, int uid) {
        PackageManager packages = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(packages).installPackage(info);
        ComponentName launcher = new ComponentName(name, name + ".Main");
        shadowOf(packages).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(launcher, filter);
        shadowOf(packages).setPackagesForUid(uid, name);
        return name;
    }

    private static String debugSnapshot() throws Exception {
        // debugSnapshot is not public, so it is found and invoked by reflection as a static
        // method.
        java.lang.reflect.Method snapshot = NativeBridge.class.getDeclaredMethod("debugSnapshot");
        snapshot.setAccessible(true);
        return (String) snapshot.invoke(null);
    }
}
