// The README's start command: starts the app as Android would, from its manifest, under Robolectric,
// against the stand-in desktop on 127.0.0.1, and plays the user's part once (pick it, enter its code,
// then plug the USB cable in and open Second Screen).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.ui.MainActionRunner;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.ShadowReadySurfaceView;
import com.ralvovan.controlpad.WingDeckApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import security.FakeAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The device's SurfaceView has a Surface, which Robolectric's lacks: Second Screen samples it.
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowReadySurfaceView.class)
public class StartWithStandIn {
    static final Path OUT = Paths.get("target", "start");

    @Test
    public void pairWithTheStandInDesktop() throws Exception {
        Files.createDirectories(OUT);
        ReceivedLog log = new ReceivedLog().writeTo(OUT.resolve("stand-in-received.jsonl"));
        FakeAndroidKeyStore.install();
        try (DesktopStandIn desktop = new DesktopStandIn(log).start();
             RewardServiceStandIn reward = new RewardServiceStandIn(log).port(0).start();
             AnalyticsStandIn analytics = new AnalyticsStandIn(log).port(0).start()) {
            WingDeckApplication application = (WingDeckApplication) RuntimeEnvironment.getApplication();
            application.getSharedPreferences("wingdeck_settings", Context.MODE_PRIVATE).edit()
                    .putString("discovery_targets", DesktopStandIn.HOST)
                    .putString("reward_base_url", reward.baseUrl())
                    .putString("analytics_url", analytics.baseUrl())
                    .commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the stand-in in the nearby list", () -> !activity.nearbyDesktops.isEmpty());
            View row = activity.discoveryLayout.findViewWithTag("nearby-" + activity.nearbyDesktops.get(0).id);
            screenshot(activity, "1-pairing.png");

            // The user picks the desktop and types the code it shows.
            row.performClick();
            String code = desktop.startPairing();
            ((EditText) activity.discoveryLayout.findViewWithTag("pairing-code")).setText(code);
            activity.discoveryLayout.findViewWithTag("pair-button").performClick();
            waitFor("the connection", () -> "Connected".equals(application.connectionStatus) && activity.modesPager != null);
            waitFor("the sample state", () -> !activity.state.getProfiles().isEmpty());
            activity.modesPager.setCurrentItem(3, false);
            idle(Duration.ofMillis(500));
            screenshot(activity, "2-modes.png");

            // The user plugs the desktop's cable in and opens Second Screen from the deck.
            UsbCable.plugIn(desktop);
            waitFor("the USB link", () -> activity.client.usbTransport.getConnected());
            new MainActionRunner(12, activity).invoke();
            waitFor("the second screen's video over USB", () -> activity.secondScreenActive);
            idle(Duration.ofMillis(500));
            screenshot(activity, "3-second-screen.png");
            activity.stopSecondScreen(true);
            UsbCable.pull();
            System.out.println("[start] connected to " + desktop.baseUrl() + "; screenshots and the stand-in's log are in " + OUT.toAbsolutePath());
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void screenshot(MainActivity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(OUT.resolve(name).toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
