package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final StandInSession session = new StandInSession();

    @Test
    public void withNoStoredDesktopTheAppShowsPairingAndSearchesNearby() throws Exception {
        MainActivity activity = session.launch();
        // The two layouts exclude each other, so an unpaired start has no modes pager.
        assertNull(activity.modesPager);
        View pairButton = activity.discoveryLayout.findViewWithTag("pair-button");
        assertFalse(pairButton.isEnabled());
        assertNotNull(activity.discoveryLayout.findViewWithTag("nearby-status"));
        // The search's datagram reaches the desktop on this machine, and its reply lists it.
        assertNotNull(session.desktop.log().awaitReceived("udp-discovery", "discover", 5000));
        StandInSession.idleUntil("the nearby list", () -> !activity.nearbyDesktops.isEmpty());
        assertEquals(1, activity.nearbyDesktops.size());
        assertNotNull(activity.discoveryLayout.findViewWithTag("nearby-" + activity.nearbyDesktops.get(0).id));
    }

    @Test
    public void withAStoredDesktopTheAppShowsTheModesAndConnects() throws Exception {
        MainActivity activity = session.launchPaired();
        assertNotNull(activity.modesPager);
        assertNull(activity.discoveryLayout);
        // Both halves of the connection are checked: the status request over HTTP and the hello
        // over the socket.
        assertNotNull(session.desktop.log().awaitReceived("http", "GET /device/status", 5000));
        assertFalse(session.desktop.messages("client.hello").isEmpty());
    }
}
