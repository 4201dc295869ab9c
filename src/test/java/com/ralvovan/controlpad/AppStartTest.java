package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.core.StateHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import security.FakeAndroidKeyStore;
import stubs.DesktopStandIn;
import stubs.RewardServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    DesktopStandIn desktop;
    RewardServiceStandIn reward;
    WingDeckApplication application;

    @Before
    public void pointTheAppAtThisMachine() throws Exception {
        FakeAndroidKeyStore.install();
        desktop = new DesktopStandIn().httpPort(0).start();
        reward = new RewardServiceStandIn().port(0).start();
        application = (WingDeckApplication) RuntimeEnvironment.getApplication();
        application.getSharedPreferences("wingdeck_settings", Context.MODE_PRIVATE).edit()
                .putString("discovery_targets", "127.0.0.1")
                .putString("reward_base_url", reward.baseUrl())
                .putString("analytics_url", "http://127.0.0.1:9")
                .commit();
    }

    @After
    public void stopStandIns() {
        desktop.close();
        reward.close();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void withNoStoredDesktopTheAppShowsPairingAndSearchesNearby() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.modesPager);
        View pairButton = activity.discoveryLayout.findViewWithTag("pair-button");
        assertFalse(pairButton.isEnabled());
        assertNotNull(activity.discoveryLayout.findViewWithTag("nearby-status"));
        // The search's datagram reaches the desktop on this machine, and its reply lists it.
        assertNotNull(desktop.log().awaitReceived("udp-discovery", "discover", 5000));
        idleUntil(() -> !activity.nearbyDesktops.isEmpty());
        assertEquals(1, activity.nearbyDesktops.size());
        assertNotNull(activity.discoveryLayout.findViewWithTag("nearby-" + activity.nearbyDesktops.get(0).id));
    }

    @Test
    public void withAStoredDesktopTheAppShowsTheModesAndConnects() throws Exception {
        String token = desktop.pairDevice("Test phone", "android");
        StateHolder prefs = new StateHolder(application);
        prefs.putString("desktop-url", desktop.baseUrl());
        prefs.putString("desktop-token", token);
        // As after a restart: the application loads the stored desktop when it is created.
        application.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.modesPager);
        assertNull(activity.discoveryLayout);
        assertNotNull(desktop.log().awaitReceived("http", "GET /device/status", 5000));
        idleUntil(() -> "Connected".equals(application.connectionStatus));
        assertEquals("Connected", application.connectionStatus);
        assertFalse(desktop.messages("client.hello").isEmpty());
    }
}
