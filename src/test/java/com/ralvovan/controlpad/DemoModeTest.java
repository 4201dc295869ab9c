/*
 * Robolectric test of demo mode. From an unpaired launch, "Try demo" replaces the pairing layout
 * with the modes pager filled with demo state. Exit Demo on the settings page brings back pairing,
 * after which the desktop log shows an incoming discovery request and the nearby list fills in.
 * MusicModeTest reuses clickButton.
 */
package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.ui.SettingsPanelView;

/** Demo mode, entered from the pairing screen. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    @Rule
    public final StandInSession session = new StandInSession();

    /**
     * Requires exactly one shown view whose text matches label and fails otherwise; after the
     * click it idles 100 ms so the click's effects are laid out.
     */
    static void clickButton(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        assertTrue(found.get(0).isShown());
        assertTrue(found.get(0).performClick());
        StandInSession.idle(100);
    }

    @Test
    public void tryDemoShowsTheDemoStateAndExitDemoReturnsToPairing() throws Exception {
        MainActivity activity = session.launch();
        clickButton(activity.content, "Try demo");
        // A null discovery layout shows the pairing screen was torn down, not just hidden.
        assertNull(activity.discoveryLayout);
        assertEquals("Starlight", activity.modesAdapter.musicPanel.titleView.getText().toString());
        assertEquals("24%", activity.modesAdapter.systemPanel.cpuView.value);
        activity.modesPager.setCurrentItem(3, false);
        StandInSession.idle(100);
        // The deck opens on the demo profile's starting page.
        assertNotNull(activity.content.findViewWithTag("demo-copy"));
        // Item 4 is the settings page; its header panel shows the connection status label.
        activity.modesPager.setCurrentItem(4, false);
        StandInSession.idle(100);
        SettingsPanelView settings = activity.modesAdapter.headerPanel;
        assertEquals("DEMO MODE", settings.statusLabel.getText().toString());

        long from = session.desktop.log().size();
        clickButton(settings, "Exit Demo");
        // Leaving demo clears the flag and drops the modes pager entirely.
        assertFalse(activity.demoMode);
        assertNull(activity.modesPager);
        assertNotNull(activity.discoveryLayout.findViewWithTag("pair-button"));
        // The pairing screen searches for computers again.
        assertNotNull(session.desktop.log().await(from,
                e -> e.dir.equals("in") && e.channel.equals("udp-discovery") && e.type.equals("discover"), 5000));
        // Waits until the list has an entry and until its row, tagged "nearby-" plus the entry's
        // id, exists, since the list can fill before its view is built.
        StandInSession.idleUntil("the nearby list", () -> !activity.nearbyDesktops.isEmpty()
                && activity.discoveryLayout.findViewWithTag("nearby-" + activity.nearbyDesktops.get(0).id) != null);
        assertEquals("1 computer nearby", ((TextView) activity.discoveryLayout.findViewWithTag("nearby-status")).getText().toString());
    }
}
