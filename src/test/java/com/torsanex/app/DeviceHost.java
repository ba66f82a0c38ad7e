package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric: an arm64 phone on a validated network, with its keystore
 * (FreshKeystore, before the app starts), the VPN consent granted, a VPN network once an app establishes one, the packaged Naive client
 * in the app's native library directory, and started services run as Android runs them. Tests
 * list the five shadows below in their Config.
 */
public final class DeviceHost {
    /** The last interface a VpnService established; its descriptor closes with the tunnel. */
    public static volatile VpnConfig established;
    public static volatile ParcelFileDescriptor tun;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();
    private static Network vpnNetwork;

    private DeviceHost() {}

    public static void boot() {
        // The default networks are made anew, as objects of this test's shadows.
        ShadowConnectivityManager.reset();
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        ShadowVpnService.setPrepareResult(null);
        established = null;
        tun = null;
        services.clear();
        startIds.clear();
        vpnNetwork = null;
        ConnectivityManager connectivity = connectivity();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The installer unpacks libnaive.so (built into java.library.path) as an executable file.
        Application app = RuntimeEnvironment.getApplication();
        File libraries = app.getDir("lib", 0);
        try {
            Files.copy(Path.of(System.getProperty("java.library.path"), "libnaive.so"),
                    libraries.toPath().resolve("libnaive.so"), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException missing) {
            throw new UncheckedIOException(missing);
        }
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        // A fresh install: the installer gives it one install and update time.
        PackageInfo installed = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Runs the main looper and the services the app starts until done holds or the timeout
     * passes: each intent goes to onStartCommand, and a service that stopped itself with its
     * latest start id is destroyed.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
            for (String name : services.keySet().toArray(new String[0])) {
                ShadowService service = shadowOf(services.get(name).get());
                if (!service.isStoppedBySelf() || shadowOf(app).peekNextStartedService() != null) continue;
                if (service.getStopSelfId() == 0 || service.getStopSelfId() == startIds.get(name)) {
                    services.remove(name).destroy();
                    dropVpnNetwork();
                } else {
                    ReflectionHelpers.setField(service, "selfStopped", false);
                }
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(5L);
        }
    }

    /** runUntil for the screens, failing after 30 s: the device's clock runs too, so their ticks come round. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        assertTrue(runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            return done.getAsBoolean();
        }, 30_000));
    }

    /** Answers the VPN consent the screen asked for; Android keeps a given consent. */
    public static void answerConsent(Activity screen, int result) throws InterruptedException {
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.CONSENT", asked.intent.getAction());
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(asked.intent, result, null);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
            services.put(name, controller);
        }
        int startId = startIds.merge(name, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    private static synchronized void dropVpnNetwork() {
        if (vpnNetwork != null) shadowOf(connectivity()).removeNetwork(vpnNetwork);
        vpnNetwork = null;
    }

    /** Sockets a VpnService protects leave the tunnel, as on a device. */
    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            return socket >= 0;
        }
    }

    /** establish() as Android does it: null without the consent, else the TUN and its network. */
    @Implements(VpnService.Builder.class)
    public static class VpnBuilder {
        @RealObject private VpnService.Builder builder;

        /** Android's libcore parses the literal; the host's InetAddress does the same. */
        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        /** The system checks the package through its own package manager. */
        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
            VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
            config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
            config.routes = ReflectionHelpers.getField(builder, "mRoutes");
            synchronized (DeviceHost.class) {
                dropVpnNetwork();
                vpnNetwork = ShadowNetwork.newInstance(100);
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                capabilities.setOwnerUid(Process.myUid());
                shadowOf(connectivity()).addNetwork(vpnNetwork, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                        NetworkInfo.State.CONNECTED));
                shadowOf(connectivity()).setNetworkCapabilities(vpnNetwork, capabilities);
            }
            File device = File.createTempFile("tun", null);
            device.deleteOnExit();
            established = config;
            tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            return tun;
        }
    }

    /** fromFd borrows the kernel's descriptor; the host keeps its number, as a dup would have one. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        private int raw = -1;

        @Implementation
        protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
            ((Descriptor) Shadow.extract(descriptor)).raw = fd;
            return descriptor;
        }

        @Override
        @Implementation
        protected int getFd() {
            return raw >= 0 ? raw : super.getFd();
        }
    }

    /**
     * The kernel names a TCP connection's owner: here /proc/net/tcp, where the host's user runs the
     * app and its child processes, which Android counts under the app's uid.
     */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local,
                InetSocketAddress remote) {
            try {
                Object self = Files.getAttribute(Path.of("/proc/self"), "unix:uid");
                for (String line : Files.readAllLines(Path.of("/proc/net/tcp"))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields[1].equals(hex(local)) && fields[2].equals(hex(remote))
                            && fields[7].equals(self.toString())) return Process.myUid();
                }
            } catch (IOException unreadable) {
                // Unknown, as for a connection the kernel no longer has.
            }
            return Process.INVALID_UID;
        }

        private static String hex(InetSocketAddress address) {
            byte[] ip = address.getAddress().getAddress();
            return String.format("%02X%02X%02X%02X:%04X", ip[3], ip[2], ip[1], ip[0],
                    address.getPort());
        }
    }

    /** Connections over a network leave through the host's stack. */
    @Implements(Network.class)
    public static class DeviceNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }
}
