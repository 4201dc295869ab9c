package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.ui.TrackpadView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReceivedLog;

/** The 123 mode of the control surface: numpad keys down, up and auto-repeat, as the desktop receives them. */
@RunWith(RobolectricTestRunner.class)
public class NumpadSurfaceTest {
    @Rule
    public final StandInSession session = new StandInSession();
    ReceivedLog log;
    ControlSurfaceDriver fingers;
    View seven;

    @Before
    public void openTheNumpad() throws Exception {
        // The desktop's log is shared by the whole session, so each test reads from an index it
        // records, never from zero.
        log = session.desktop.log();
        fingers = new ControlSurfaceDriver(session.launchPaired());
        TrackpadView surface = fingers.open("Open trackpad");
        fingers.tap(ControlSurfaceDriver.find(surface, "123"));
        // The tap on 123 is handled on the main looper, so idling lets numpadView be built before
        // it is read.
        StandInSession.idle(100);
        assertNotNull(surface.numpadView);
        seven = ControlSurfaceDriver.find(surface.numpadView, "7");
    }


    /** The keyboard.event messages received from log index from, as "key_down numpad_7" (" repeat" when so). */
    private List<String> keyEvents(long from) {
        List<String> events = new ArrayList<>();
        // Keeps only inbound websocket entries at or after from, so events from earlier presses or
        // other channels never enter the list.
        for (ReceivedLog.Entry entry : log.select(e -> e.index >= from && e.dir.equals("in") && e.channel.equals("ws")
                && e.type.equals("keyboard.event"))) {
            events.add(entry.data.get("event").getAsString() + " " + entry.data.get("key").getAsString()
                    + (entry.data.has("repeat") ? " repeat" : ""));
        }
        return events;
    }

    /** Waits for the key_up that ends the press, then returns all the key events from from. */
    private List<String> pressEvents(long from) throws InterruptedException {
        // Waits up to 5000 ms for a key_up. If none comes, await yields null and the assertion
        // fails with this message instead of comparing a partial list.
        assertNotNull("no key_up came", log.await(from, e -> e.channel.equals("ws") && e.type.equals("keyboard.event")
                && e.data.get("event").getAsString().equals("key_up"), 5000));
        return keyEvents(from);
    }

    @Test
    public void aTappedKeyGoesDownAndUpOnceAndAFingerSlidingOffLetsItGo() throws Exception {
        long from = log.size();
        fingers.tap(seven);
        StandInSession.idle(500);
        assertEquals(Arrays.asList("key_down numpad_7", "key_up numpad_7"), pressEvents(from));

        // A fresh start index keeps the tap's two events out of the slide's comparison.
        long slid = log.size();
        fingers.down(ControlSurfaceDriver.at(seven, 0.5f, 0.5f));
        // Moves the finger down by one key height, off the key, while it stays on the glass. The
        // key_up expected before any lift shows that leaving the key releases it.
        fingers.moveAll(0, seven.getHeight());
        StandInSession.idle(500);
        assertEquals(Arrays.asList("key_down numpad_7", "key_up numpad_7"), pressEvents(slid));
        // The finger is lifted only after the assertion, so this lift cannot be what produced the
        // key_up.
        fingers.upAll();
    }

    @Test
    public void aHeldKeyRepeatsFrom420MsUntilItIsLifted() throws Exception {
        long from = log.size();
        fingers.down(ControlSurfaceDriver.at(seven, 0.5f, 0.5f));
        // Held 540 ms: the first repeat at 420 ms, then one each key-repeat delay (50 ms): 470, 520.
        StandInSession.idle(540);
        fingers.upAll();
        StandInSession.idle(500);
        // One down, then the three repeats at 420, 470 and 520 ms, then one up.
        assertEquals(Arrays.asList("key_down numpad_7", "key_down numpad_7 repeat", "key_down numpad_7 repeat",
                "key_down numpad_7 repeat", "key_up numpad_7"), pressEvents(from));
    }
}
