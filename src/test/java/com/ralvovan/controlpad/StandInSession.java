package com.ralvovan.controlpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.core.StateHolder;
import app.ui.AccessoryConnection;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import security.FakeAndroidKeyStore;
import stubs.AnalyticsStandIn;
import stubs.DesktopStandIn;
import stubs.RewardServiceStandIn;
import stubs.UsbCable;

/**
 * Test helper: the stand-in desktop, reward service and analytics endpoint on 127.0.0.1, with the
 * app's settings pointed at them, and the app started from its manifest under Robolectric.
 */
public final class StandInSession extends ExternalResource implements AutoCloseable {
    public DesktopStandIn desktop;
    public RewardServiceStandIn reward;
    public AnalyticsStandIn analytics;
    public WingDeckApplication application;
    public MainActivity activity;

    /** For a test that needs its own session; a test class takes one as a @Rule instead. */
    public static StandInSession started() throws Exception {
        StandInSession session = new StandInSession();
        session.before();
        return session;
    }

    @Override
    protected void before() throws Exception {
        FakeAndroidKeyStore.install();
        desktop = new DesktopStandIn().httpPort(0).start();
        reward = new RewardServiceStandIn().port(0).start();
        analytics = new AnalyticsStandIn().port(0).start();
        application = (WingDeckApplication) RuntimeEnvironment.getApplication();
        application.getSharedPreferences("wingdeck_settings", Context.MODE_PRIVATE).edit()
                .putString("discovery_targets", DesktopStandIn.HOST)
                .putString("reward_base_url", reward.baseUrl())
                .putString("analytics_url", analytics.baseUrl())
                .commit();
    }

    /** Starts MainActivity as the launcher would. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Stores a desktop paired earlier, as after a restart (the application loads it when it is
     * created), starts MainActivity and waits until the desktop's state has arrived.
     */
    public MainActivity launchPaired() throws InterruptedException {
        String token = desktop.pairDevice("Test phone", "android");
        StateHolder prefs = new StateHolder(application);
        prefs.putString("desktop-url", desktop.baseUrl());
        prefs.putString("desktop-token", token);
        // As after a restart, the client made before the pairing was stored is gone: its USB side
        // stands down rather than take the cable from the new one.
        application.client.usbTransport.setEnabled(false);
        application.onCreate();
        launch();
        idleUntil("the desktop's state", () -> "Connected".equals(application.connectionStatus)
                && !activity.state.getProfiles().isEmpty());
        return activity;
    }

    /** Plugs the stand-in desktop's USB cable in and waits until the app's link is up (the desktop spoke first). */
    public void plugInUsb() throws InterruptedException {
        AccessoryConnection usb = activity.client.usbTransport;
        long before = usb.generation.get();
        UsbCable.plugIn(desktop);
        idleUntil("the USB link", () -> usb.getConnected() && usb.generation.get() != before);
    }

    /** Runs the main looper until done holds; fails after 8 s. */
    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
            Thread.sleep(20);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    protected void after() {
        close();
    }

    @Override
    public void close() {
        UsbCable.pull();
        desktop.close();
        reward.close();
        analytics.close();
    }
}
