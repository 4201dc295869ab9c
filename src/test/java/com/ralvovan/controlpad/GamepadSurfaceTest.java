/*
 * Robolectric tests of the gamepad, opened through ControlSurfaceDriver on a paired activity.
 * Opening and closing the gamepad sends "gamepad.mode" messages with active true or false.
 * Pressing one of the ControllerView's zones sends "gamepad.state" messages listing the held
 * buttons. Helpers find the visible pad, turn a zone's centre into a window point, and wait for
 * incoming WebSocket messages in the shared ReceivedLog after a recorded index. The second test
 * checks that the release comes first when the pad is closed with a button still held.
 */
package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import app.ui.ControllerView;
import app.ui.TrackpadView;
import app.ui.Zone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReceivedLog;

/** The gamepad: opened from the deck page's shortcut, its buttons pressed, then closed. */
@RunWith(RobolectricTestRunner.class)
public class GamepadSurfaceTest {
    @Rule
    public final StandInSession session = new StandInSession();
    /**
     * The session desktop's log, set before each test; all waits read from it by index.
     */
    ReceivedLog log;

    @Before
    public void startTheStandIns() throws Exception {
        log = session.desktop.log();
    }


    /**
     * Returns the first visible ControllerView child, skipping any that are hidden.
     */
    private static ControllerView pad(ViewGroup surface) {
        for (int i = 0; i < surface.getChildCount(); i++) {
            View child = surface.getChildAt(i);
            if (child instanceof ControllerView && child.getVisibility() == View.VISIBLE) {
                return (ControllerView) child;
            }
        }
        throw new AssertionError("no gamepad on screen");
    }

    /** The window point at the centre of the pad's button for key. */
    private static float[] button(ControllerView pad, String key) {
        for (Zone zone : pad.zones) {
            if (zone.key.equals(key)) {
                RectF rect = zone.rect;
                // The zone centre divided by the view size gives fractions from 0 to 1, which is
                // what at takes; for example, a zone centred at x 300 on a 600-wide pad gives 0.5.
                return ControlSurfaceDriver.at(pad, rect.centerX() / pad.getWidth(), rect.centerY() / pad.getHeight());
            }
        }
        throw new AssertionError("no button " + key);
    }

    /**
     * Matches only incoming WebSocket entries of the given type at or after from, and fails with
     * the type named if none arrives within 5000 ms.
     */
    private ReceivedLog.Entry awaitWs(long from, String type) throws InterruptedException {
        ReceivedLog.Entry entry = log.await(from, e -> e.dir.equals("in") && e.channel.equals("ws") && e.type.equals(type), 5000);
        assertNotNull("the desktop got no " + type, entry);
        return entry;
    }

    /**
     * The buttons array as JSON text, for example ["a"] while A is held and [] once nothing is.
     */
    private static String buttons(ReceivedLog.Entry state) {
        return state.data.get("buttons").toString();
    }

    private static boolean active(ReceivedLog.Entry mode) {
        return mode.data.get("active").getAsBoolean();
    }

    @Test
    public void openingTheGamepadTurnsGamepadModeOnItsButtonsGoInStatesAndClosingTurnsItOff() throws Exception {
        ControlSurfaceDriver fingers = new ControlSurfaceDriver(session.launchPaired());
        // Recorded before opening, so the mode message that opening sends is the one found.
        long opened = log.size();
        TrackpadView surface = fingers.open("Open gamepad");
        assertTrue(active(awaitWs(opened, "gamepad.mode")));

        long pressed = log.size();
        fingers.down(button(pad(surface), "a"));
        assertEquals("[\"a\"]", buttons(awaitWs(pressed, "gamepad.state")));
        long lifted = log.size();
        fingers.upAll();
        assertEquals("[]", buttons(awaitWs(lifted, "gamepad.state")));

        long closed = log.size();
        fingers.tap(ControlSurfaceDriver.find(surface, "Close gamepad or trackpad"));
        assertFalse(active(awaitWs(closed, "gamepad.mode")));
    }

    @Test
    public void closingTheGamepadWithAButtonHeldReleasesItBeforeGamepadModeGoesOff() throws Exception {
        ControlSurfaceDriver fingers = new ControlSurfaceDriver(session.launchPaired());
        TrackpadView surface = fingers.open("Open gamepad");
        long pressed = log.size();
        fingers.down(button(pad(surface), "b"));
        // Later waits start just after the press's own state entry, so its ["b"] cannot be
        // mistaken for the release.
        long held = awaitWs(pressed, "gamepad.state").index;

        // A second finger taps the close button while the first still holds B.
        fingers.down(ControlSurfaceDriver.at(ControlSurfaceDriver.find(surface, "Close gamepad or trackpad"), 0.5f, 0.5f));
        StandInSession.idle(30);
        // Lifts the second finger, the one on the close button, while finger 0 still holds B.
        fingers.up(1);
        StandInSession.idle(30);
        // Both waits start at the same index, so their log indexes can be compared for order.
        ReceivedLog.Entry off = awaitWs(held + 1, "gamepad.mode");
        ReceivedLog.Entry release = awaitWs(held + 1, "gamepad.state");
        assertFalse(active(off));
        assertEquals("[]", buttons(release));
        assertTrue("the release comes before gamepad mode goes off", release.index < off.index);
    }
}
