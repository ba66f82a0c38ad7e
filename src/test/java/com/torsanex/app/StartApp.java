/*
 * Starts the app the way Android does from its manifest, against a local ControlPlane server, and
 * runs the main looper until the home screen shows a connected title and a remaining-quota line.
 * It then prints every visible text and saves the screen as target/home.png. The device qualifiers
 * (360×780 dp at xhdpi) and the native graphics mode give the decor view a real size and real
 * pixels for the PNG. The connection assertion comes last, so the printout and the image are
 * written whether or not the connect happened.
 */
package com.torsanex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.controlplane.ControlPlane;

/**
 * The README's start command: the app as Android starts it from its manifest, against the
 * control-plane stand-in; prints the home screen's texts and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.Vpn.class, DeviceHost.VpnBuilder.class, DeviceHost.DeviceNetwork.class,
        DeviceHost.Descriptor.class, DeviceHost.Connectivity.class},
        qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {
    @Test
    public void run() throws Exception {
        // The port is taken from the enrollment URL the build uses, so the app reaches this
        // server.
        ControlPlane server = ControlPlane.start(URI.create(BuildConfig.ENROLLMENT_URL).getPort());
        // The device (its ABI, network and VPN consent); the Application from the manifest starts here.
        DeviceHost.boot();
        Application app = RuntimeEnvironment.getApplication();
        // The user allows notifications when asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is read from the launch intent's component, so whatever the manifest
        // names as the launcher activity is what starts.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        TextView title = home.findViewById(R.id.protectionTitle);
        TextView quota = home.findViewById(R.id.accessSummary);
        // The device's clock runs while the app works.
        boolean connected = DeviceHost.runUntil(() -> {
            // Each check advances the main looper by 5 ms so that posted and delayed UI work runs.
            // The 60_000 limit bounds the wait, and its false result is kept for the final
            // assertion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            return title.getText().toString().equals("VPN ПОДКЛЮЧЁН")
                    && quota.getText().toString().startsWith("Осталось");
        }, 60_000);
        View screen = home.getWindow().getDecorView();
        print(screen);
        // The bitmap is ARGB_8888 at the decor view's laid-out size, and the view draws itself
        // into it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
        server.stop();
        assertTrue("the home screen did not connect", connected);
    }

    private static void print(View view) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels are printed as well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so the printout follows the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
