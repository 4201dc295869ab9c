package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.ui.KeyView;
import app.ui.KeyboardView;
import app.ui.TrackpadView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ReceivedLog;

/**
 * The Keys mode of the control surface (the macOS layout of the sample desktop), played with the
 * user's fingers; the keyboard.event messages the stand-in desktop receives. Keys mode turns the
 * screen to landscape, so the phone is held that way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class KeyboardSurfaceTest {
    @Rule
    public final StandInSession session = new StandInSession();
    ReceivedLog log;
    ControlSurfaceDriver fingers;
    TrackpadView surface;
    KeyboardView keyboard;
    /** Fingers on the keys, dispatched to the keyboard, which splits them among its keys. */
    ControlSurfaceDriver keys;

    @Before
    public void openTheKeyboard() throws Exception {
        log = session.desktop.log();
        fingers = new ControlSurfaceDriver(session.launchPaired());
        surface = fingers.open("Open trackpad");
        fingers.tap(ControlSurfaceDriver.find(surface, "Keys"));
        StandInSession.idle(100);
        keyboard = surface.keyboardView;
        assertNotNull(keyboard);
        keys = new ControlSurfaceDriver(fingers.activity, keyboard);
    }


    /** The nth key (from 0) titled title. */
    private KeyView key(String title, int nth) {
        for (List<KeyView> row : keyboard.rows) {
            for (KeyView key : row) {
                if (title.equals(key.spec.title) && nth-- == 0) {
                    return key;
                }
            }
        }
        throw new AssertionError("no key " + title);
    }

    private int press(String title) {
        return press(title, 0);
    }

    private int press(String title, int nth) {
        return keys.down(ControlSurfaceDriver.at(key(title, nth), 0.5f, 0.5f));
    }

    /** The next count keyboard.event messages from log index from, as "key_down a" (" repeat" when so). */
    private List<String> keyEvents(long from, int count) throws InterruptedException {
        Predicate<ReceivedLog.Entry> keyboardEvent = e -> e.dir.equals("in") && e.channel.equals("ws")
                && e.type.equals("keyboard.event");
        List<String> events = new ArrayList<>();
        long next = from;
        while (events.size() < count) {
            ReceivedLog.Entry entry = log.await(next, keyboardEvent, 5000);
            if (entry == null) {
                throw new AssertionError("only " + events + " came");
            }
            String event = entry.data.get("event").getAsString();
            events.add(entry.data.has("key") ? event + " " + entry.data.get("key").getAsString()
                    + (entry.data.has("repeat") ? " repeat" : "") : event);
            next = entry.index + 1;
        }
        return events;
    }

    @Test
    public void characterKeysSendTheUnshiftedCharacterWhateverShiftOrCapsLock() throws Exception {
        long from = log.size();
        press("A");
        StandInSession.idle(30);
        keys.up(0);
        assertEquals(Arrays.asList("key_down a", "key_up a"), keyEvents(from, 2));

        from = log.size();
        press("shift");
        press("!\n1");
        StandInSession.idle(30);
        keys.up(1);
        keys.up(0);
        assertEquals(Arrays.asList("key_down shift", "key_down 1", "key_up 1", "key_up shift"), keyEvents(from, 4));

        // Caps lock is a key of its own: each press sends it down and up, and letters stay as they are.
        from = log.size();
        keys.tap(key("caps lock", 0));
        keys.tap(key("A", 0));
        keys.tap(key("caps lock", 0));
        assertEquals(Arrays.asList("key_down capslock", "key_up capslock", "key_down a", "key_up a",
                "key_down capslock", "key_up capslock"), keyEvents(from, 6));
    }

    @Test
    public void withFnHeldArrowsPageAndTheirReleaseAndRepeatsKeepTheMappedKey() throws Exception {
        long from = log.size();
        press("fn");
        press("←");
        StandInSession.idle(30);
        // fn goes up first; the arrow's up is still the key its down sent.
        keys.up(0);
        keys.up(0);
        assertEquals(Arrays.asList("key_down home", "key_up home"), keyEvents(from, 2));

        // Held 430 ms: one repeat, at 420 ms, of the mapped key.
        from = log.size();
        press("fn");
        press("↑");
        StandInSession.idle(430);
        keys.upAll();
        assertEquals(Arrays.asList("key_down pageup", "key_down pageup repeat", "key_up pageup"), keyEvents(from, 3));
    }

    @Test
    public void aModifierHeldByBothItsKeysGoesUpWithTheLastOne() throws Exception {
        long from = log.size();
        press("shift", 0);
        press("shift", 1);
        keys.up(0);
        StandInSession.idle(30);
        keys.up(0);
        assertEquals(Arrays.asList("key_down shift", "key_up shift"), keyEvents(from, 2));
    }

    @Test
    public void leavingKeysWhileAKeyIsHeldResetsTheDesktopsKeys() throws Exception {
        long from = log.size();
        fingers.down(ControlSurfaceDriver.at(key("shift", 0), 0.5f, 0.5f));
        fingers.down(ControlSurfaceDriver.at(ControlSurfaceDriver.find(surface, "Trackpad"), 0.5f, 0.5f));
        StandInSession.idle(30);
        fingers.up(1);
        StandInSession.idle(100);
        assertEquals(Arrays.asList("key_down shift", "reset"), keyEvents(from, 2));
    }
}
