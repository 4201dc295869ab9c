package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui.Batcher;
import app.ui.TrackpadView;

import com.google.gson.JsonObject;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ReceivedLog;

/**
 * The trackpad: opened from the deck page's shortcut, driven with the user's fingers; what the
 * stand-in desktop receives on its WebSocket and on its UDP input lane. The screen has density 2,
 * so the trackpad sends half the pixels a finger travels (its units are dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TrackpadSurfaceTest {
    @Rule
    public final StandInSession session = new StandInSession();
    /**
     * Each entry in the desktop's log has a direction, channel, type, data and index; the tests
     * read from an index so that earlier traffic is ignored.
     */
    ReceivedLog log;

    @Before
    public void startTheStandIns() throws Exception {
        log = session.desktop.log();
    }


    /** The paired app with its UDP lane up (the plain lane to HTTP port + 1, keyed by the device token). */
    private ControlSurfaceDriver pairedApp() throws InterruptedException {
        MainActivity activity = session.launchPaired();
        // The driver is returned only once the UDP input lane has a socket, so every test touches
        // the surface with the lane already open.
        StandInSession.idleUntil("the UDP input lane", () -> activity.client.inputBatcher.socket != null);
        return new ControlSurfaceDriver(activity);
    }

    private ReceivedLog.Entry awaitUdp(long from, String kind, Predicate<JsonObject> match) throws InterruptedException {
        // Only incoming entries on udp-input of the given type, whose data passes match, count. A
        // null result, meaning none arrived within the 5000 wait, fails the test with the kind
        // named.
        ReceivedLog.Entry entry = log.await(from, e -> e.dir.equals("in") && e.channel.equals("udp-input")
                && e.type.equals(kind) && match.test(e.data), 5000);
        assertNotNull("the desktop's UDP lane got no " + kind, entry);
        return entry;
    }

    private ReceivedLog.Entry awaitWs(long from, String type, String event) throws InterruptedException {
        // A null event accepts any event; otherwise, the entry's data must carry exactly that
        // event string.
        ReceivedLog.Entry entry = log.await(from, e -> e.dir.equals("in") && e.channel.equals("ws") && e.type.equals(type)
                && (event == null || event.equals(e.data.get("event").getAsString())), 5000);
        assertNotNull("the desktop got no " + type + " " + event, entry);
        return entry;
    }

    /**
     * Reads a field as a float, so distances can be compared with a small tolerance.
     */
    private static float num(JsonObject data, String key) {
        return data.get(key).getAsFloat();
    }

    /**
     * Before transport.ready the app's UDP lane is the plain one (to HTTP port + 1, keyed by the
     * device token), which the stand-in answers; the WebSocket carries a move only while the lane
     * has not answered (next test).
     */
    @Test
    public void oneFingerMovesThePointerOnTheDevicesUdpLane() throws Exception {
        ControlSurfaceDriver fingers = pairedApp();
        TrackpadView trackpad = fingers.open("Open trackpad");
        // Entries logged while the trackpad was opening lie before this index and are skipped.
        long from = log.size();

        fingers.down(ControlSurfaceDriver.at(trackpad.trackpadSurface, 0.5f, 0.5f));
        fingers.moveAll(24, 12);
        StandInSession.idle(50);
        fingers.upAll();

        // 24 x 12 px at density 2 and the 1x speed: one move of (12, 6) of one finger.
        ReceivedLog.Entry move = awaitUdp(from, "move", data -> true);
        // encrypted is false on the lane used before transport.ready; b0 of 1 is the single
        // finger.
        assertEquals(false, move.data.get("encrypted").getAsBoolean());
        assertEquals(12f, num(move.data, "x"), 0.001f);
        assertEquals(6f, num(move.data, "y"), 0.001f);
        assertEquals(1, move.data.get("b0").getAsInt());
    }

    @Test
    public void whileTheUdpLaneDoesNotAnswerTheMoveGoesOverTheWebSocket() throws Exception {
        session.desktop.inputLane().close();
        ControlSurfaceDriver fingers = pairedApp();
        TrackpadView trackpad = fingers.open("Open trackpad");
        long from = log.size();

        fingers.down(ControlSurfaceDriver.at(trackpad.trackpadSurface, 0.5f, 0.5f));
        fingers.moveAll(24, 12);
        StandInSession.idle(50);
        fingers.upAll();

        JsonObject move = awaitWs(from, "trackpad.event", "move").data;
        // The WebSocket move names its deltas dx and dy; the same 24 x 12 px gives (12, 6).
        assertEquals(12f, num(move, "dx"), 0.001f);
        assertEquals(6f, num(move, "dy"), 0.001f);
        // The first frame of a gesture counts as 1/60 s.
        assertEquals(1f / 60f, num(move, "dt"), 0.0001f);
    }

    @Test
    public void afterTransportReadyMovesGoEncryptedAndTheDesktopsAckMakesThemUdpOnly() throws Exception {
        ControlSurfaceDriver fingers = pairedApp();
        TrackpadView trackpad = fingers.open("Open trackpad");
        Batcher lane = fingers.activity.client.inputBatcher;
        session.desktop.sendTransportReady();
        // The test waits until transport.ready has given the lane both a session and a socket
        // before any finger goes down.
        StandInSession.idleUntil("the fast lane", () -> lane.session != null && lane.socket != null);

        long from = log.size();
        fingers.down(ControlSurfaceDriver.at(trackpad.trackpadSurface, 0.5f, 0.5f));
        fingers.moveAll(24, 12);
        StandInSession.idle(50);
        // Only an encrypted move matches, so any plain move logged earlier on the same lane is
        // ignored.
        ReceivedLog.Entry first = awaitUdp(from, "move", data -> data.get("encrypted").getAsBoolean());
        assertEquals(12f, num(first.data, "x"), 0.001f);
        assertEquals(6f, num(first.data, "y"), 0.001f);
        // The test takes lastSendTime leaving 0 as the desktop's acknowledgement.
        StandInSession.idleUntil("the desktop's ack", () -> lane.lastSendTime != 0L);

        long acked = log.size();
        // Moving -10 px at density 2 gives an x of -5.
        fingers.moveAll(-10, 0);
        StandInSession.idle(50);
        ReceivedLog.Entry second = awaitUdp(acked, "move", data -> data.get("encrypted").getAsBoolean());
        assertEquals(-5f, num(second.data, "x"), 0.001f);
        fingers.upAll();
        // The lift's contact is not a fast-lane kind: it goes as JSON, after any JSON copy of the move
        // (which would carry the move's seq).
        ReceivedLog.Entry lift = awaitWs(acked, "trackpad.event", "contact");
        // The acked move's seq is compared with every WebSocket trackpad.event logged before the
        // lift's contact; an empty selection shows that no JSON copy was sent.
        long seq = second.data.get("seq").getAsLong();
        assertTrue("no JSON copy of the acked lane's move", log.select(e -> e.index < lift.index && e.channel.equals("ws")
                && e.type.equals("trackpad.event") && e.data.get("seq").getAsLong() == seq).isEmpty());
    }

    @Test
    public void aQuickTapClicksTwoFingersRightClickAndAHeldFingerDoesNot() throws Exception {
        ControlSurfaceDriver fingers = pairedApp();
        TrackpadView trackpad = fingers.open("Open trackpad");
        View surface = trackpad.trackpadSurface;

        long from = log.size();
        // A single tap gives a click with b1 of 1; two fingers lifted together after 30 ms give b1
        // of 2.
        fingers.tap(surface);
        assertEquals(1, awaitUdp(from, "click", data -> true).data.get("b1").getAsInt());

        from = log.size();
        fingers.down(ControlSurfaceDriver.at(surface, 0.4f, 0.5f));
        fingers.down(ControlSurfaceDriver.at(surface, 0.6f, 0.5f));
        StandInSession.idle(30);
        fingers.upAll();
        assertEquals(2, awaitUdp(from, "click", data -> true).data.get("b1").getAsInt());

        // Held 300 ms (over the 280 ms of a tap): the lift ends the contact without a click.
        long held = log.size();
        fingers.down(ControlSurfaceDriver.at(surface, 0.5f, 0.5f));
        StandInSession.idle(300);
        fingers.upAll();
        // The lift shows up as a contact whose b0 is 0, and no click may appear between the held
        // marker and that lift.
        long lift = awaitUdp(held, "contact", data -> data.get("b0").getAsInt() == 0).index;
        assertTrue(log.select(e -> e.index > held && e.index < lift && e.type.equals("click")).isEmpty());
    }

    @Test
    public void twoFingersScrollNaturallyUnlessInvertedIsChosen() throws Exception {
        ControlSurfaceDriver fingers = pairedApp();
        TrackpadView trackpad = fingers.open("Open trackpad");
        View surface = trackpad.trackpadSurface;

        long from = log.size();
        fingers.down(ControlSurfaceDriver.at(surface, 0.4f, 0.5f));
        fingers.down(ControlSurfaceDriver.at(surface, 0.6f, 0.5f));
        // Moving 60 px down at density 2 gives a y of 30. A b0 of 2 matches the two fingers, and a
        // b1 of 1 means natural scrolling.
        fingers.moveAll(0, 60);
        StandInSession.idle(50);
        fingers.upAll();
        JsonObject scroll = awaitUdp(from, "scroll", data -> true).data;
        assertEquals(0f, num(scroll, "x"), 0.001f);
        assertEquals(30f, num(scroll, "y"), 0.001f);
        assertEquals(2, scroll.get("b0").getAsInt());
        assertEquals("natural", 1, scroll.get("b1").getAsInt());
        // Two fingers moving together send only a scroll, with no move entries at all.
        assertTrue(log.select(e -> e.index > from && e.type.equals("move")).isEmpty());

        // Tapping the Inverted option turns later scrolls into b1 of 2.
        fingers.tap(ControlSurfaceDriver.find(trackpad, "Inverted"));
        long inverted = log.size();
        fingers.down(ControlSurfaceDriver.at(surface, 0.4f, 0.5f));
        fingers.down(ControlSurfaceDriver.at(surface, 0.6f, 0.5f));
        fingers.moveAll(0, 60);
        StandInSession.idle(50);
        fingers.upAll();
        assertEquals("inverted", 2, awaitUdp(inverted, "scroll", data -> true).data.get("b1").getAsInt());

        // A scroll whose setting is left unset carries 0, leaving the desktop's own setting.
        long unset = log.size();
        // sendScroll is called directly on the client, with both setting arguments null.
        fingers.activity.client.sendScroll(0f, 5f, null, null);
        assertEquals("unset", 0, awaitUdp(unset, "scroll", data -> true).data.get("b1").getAsInt());
    }

    @Test
    public void fourFingerSwipesOnAMacSendItsSystemGesturesOncePerSwipe() throws Exception {
        ControlSurfaceDriver fingers = pairedApp();
        assertEquals("macos", fingers.activity.state.getDesktopPlatform());
        TrackpadView trackpad = fingers.open("Open trackpad");
        View surface = trackpad.trackpadSurface;

        long from = log.size();
        // Four fingers sit across the middle, 0.12 of the width apart, from 0.3 to 0.66.
        for (int i = 0; i < 4; i++) {
            fingers.down(ControlSurfaceDriver.at(surface, 0.3f + 0.12f * i, 0.5f));
        }
        // Two drags of -80 px, each in 2 steps, belong to one swipe and must yield one gesture.
        fingers.drag(-80, 0, 2);
        fingers.drag(-80, 0, 2);
        fingers.upAll();
        JsonObject gesture = awaitWs(from, "trackpad.event", "system_gesture").data;
        assertEquals("space_left", gesture.get("gesture").getAsString());

        long up = log.size();
        for (int i = 0; i < 4; i++) {
            fingers.down(ControlSurfaceDriver.at(surface, 0.3f + 0.12f * i, 0.6f));
        }
        fingers.drag(0, -120, 2);
        fingers.upAll();
        // Up is Mission Control: ctrl + up.
        JsonObject key = awaitWs(up, "keyboard.event", "key").data;
        assertEquals("up", key.get("key").getAsString());
        assertEquals("[\"ctrl\"]", key.get("modifiers").toString());
        // This count covers the whole log. The left swipe's two drags produced one system_gesture,
        // and the up swipe produced none, sending a key instead.
        assertEquals(1, log.select(e -> e.channel.equals("ws") && e.type.equals("trackpad.event")
                && "system_gesture".equals(e.data.get("event").getAsString())).size());
    }
}
