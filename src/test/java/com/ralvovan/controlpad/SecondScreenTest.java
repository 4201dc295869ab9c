package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.assertDialog;
import static com.ralvovan.controlpad.MediaLinks.wdmp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui.Batcher;
import app.ui.MainActionRunner;
import app.ui.SecondScreenDecoder;
import app.ui.SecondScreenView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.UsbCable;

/** The USB second screen: opening it, the desktop's start and video, and the ways it ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReadySurfaceView.class)
public class SecondScreenTest {
    @Rule
    public final StandInSession session = new StandInSession();
    MainActivity activity;

    @Before
    public void startPaired() throws Exception {
        // launchPaired stores a pairing, starts MainActivity and returns only once the status is
        // "Connected" and profiles have arrived, so each test starts from a connected activity.
        activity = session.launchPaired();
    }

    @After
    public void stop() {
        // Runs after every test, whether or not a screen is still open at that point.
        activity.stopSecondScreen(false);
    }

    private SecondScreenView open() {
        // The runner is built with 12 and the activity, then invoked; the assertions that follow
        // require this to leave a view on the activity whose direct parent is the activity's
        // content.
        new MainActionRunner(12, activity).invoke();
        SecondScreenView view = activity.secondScreenView;
        assertNotNull(view);
        assertSame(activity.content, view.getParent());
        return view;
    }

    @Test
    public void openingWithoutTheCableWaitsForUsbAndGivesUpAtTheDeadline() {
        // No cable is plugged in, so nothing answers over USB.
        SecondScreenView view = open();
        // idle(0) runs what is already due on the main looper without moving its clock, which is
        // enough for the view to show its waiting texts.
        StandInSession.idle(0);
        assertEquals("Waiting for the USB connection", view.subtitleText.getText().toString());
        assertEquals("USB RECONNECTING", view.titleLabel.getText().toString());

        // Advancing the looper's clock by 25 s crosses the start deadline: the view is detached
        // and the activity's reference is cleared.
        StandInSession.idle(25_000);
        assertNull(activity.secondScreenView);
        assertNull(view.getParent());
        assertDialog("USB Not Detected", "Keep this device unlocked, reconnect the USB cable, and open Second Screen again.");
    }

    @Test
    public void overTheCableTheStartCarriesTheDisplayAndTheDesktopsVideoMakesItLiveUntilItStops() throws Exception {
        session.plugInUsb();
        SecondScreenView view = open();
        // Only video (channel 3) marks the screen live; the desktop's cursor (channel 5) shows too.
        StandInSession.idleUntil("the screen going live", () -> activity.secondScreenActive);
        // The first display.control message on the USB channel is the start request. Its width and
        // height must both be positive, and its orientation must match the activity's
        // configuration, where 2 is Configuration.ORIENTATION_LANDSCAPE.
        JsonObject start = session.desktop.messages("usb", "display.control").get(0);
        assertEquals("start", start.get("action").getAsString());
        assertTrue(start.get("separateCursor").getAsBoolean());
        int width = start.get("width").getAsInt();
        int height = start.get("height").getAsInt();
        assertTrue(width > 0 && height > 0);
        assertEquals(activity.getResources().getConfiguration().orientation == 2 ? "landscape" : "portrait",
                start.get("orientation").getAsString());
        // Going live clears the pending flag and replaces the reconnecting label with the screen's
        // title.
        assertFalse(activity.secondScreenPending);
        assertEquals("SECOND SCREEN", view.titleLabel.getText().toString());
        assertTrue(view.videoView.active);
        // Live, the start deadline no longer applies.
        StandInSession.idle(25_000);
        assertSame(view, activity.secondScreenView);

        // Closing tells the desktop; a late report that the display is active gets a stop, not a
        // new screen.
        activity.stopSecondScreen(true);
        // stopsSent counts stop actions among all display.control messages on USB. A count of 1
        // here and 2 below shows that the late status got a stop of its own.
        StandInSession.idleUntil("the stop", () -> stopsSent() == 1);
        assertNull(view.getParent());
        // A status of true arrives after the screen has closed. The wait for a second stop,
        // followed by the null view, shows that the status does not open a new screen.
        session.desktop.sendDisplayStatus(true, null, null, null);
        StandInSession.idleUntil("another stop", () -> stopsSent() == 2);
        assertNull(activity.secondScreenView);
    }

    @Test
    public void overTheCableATwoFingerTouchMoveReachesTheDesktopWithBothFingersWhileTheUdpLaneAnswers() throws Exception {
        session.plugInUsb();
        SecondScreenView view = open();
        StandInSession.idleUntil("the screen going live", () -> activity.secondScreenActive);
        view.touchTab.performClick();
        // The secondary batcher is the lane the screen's touches use. After transport.ready, both
        // its session and its socket must exist before any finger goes down.
        Batcher lane = activity.client.secondaryInputBatcher;
        session.desktop.sendTransportReady();
        StandInSession.idleUntil("the fast lane", () -> lane.session != null && lane.socket != null);

        // One finger's touch goes over UDP too, and the desktop acknowledges it.
        ControlSurfaceDriver fingers = new ControlSurfaceDriver(activity, view.surfaceView);
        fingers.down(ControlSurfaceDriver.at(view.surfaceView, 0.3f, 0.5f));
        // The test takes lastStatusTime leaving 0 as the desktop's acknowledgement of the first
        // finger.
        StandInSession.idleUntil("the desktop's touch ack", () -> lane.lastStatusTime != 0L);
        fingers.down(ControlSurfaceDriver.at(view.surfaceView, 0.6f, 0.5f));
        fingers.moveAll(10, 0);
        // The match needs a "move" on USB touch.input whose touches array holds two entries, so a
        // move carrying one finger alone does not satisfy it.
        StandInSession.idleUntil("the two-finger move", () -> session.desktop.messages("usb", "touch.input").stream()
                .anyMatch(touch -> touch.get("action").getAsString().equals("move")
                        && touch.getAsJsonArray("touches").size() == 2));
        fingers.upAll();
    }

    /**
     * Counts every stop in the whole USB display.control history, not just the stops since the
     * last call.
     */
    private long stopsSent() {
        return session.desktop.messages("usb", "display.control").stream()
                .filter(control -> control.get("action").getAsString().equals("stop")).count();
    }

    @Test
    public void videoOverTheWebSocketReachesTheDecoderAndAGapWaitsForTheNextKeyframe() throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        // openWithDecoder returns only once the decoder is configured, so every frame sent below
        // can reach it.
        SecondScreenView view = openWithDecoder(decoded);

        byte[] key1 = {0, 0, 0, 1, 0x65, 1};
        byte[] next = {0, 0, 0, 1, 0x41, 2};
        byte[] afterGap = {0, 0, 0, 1, 0x41, 3};
        byte[] stillWaiting = {0, 0, 0, 1, 0x41, 4};
        byte[] key2 = {0, 0, 0, 1, 0x65, 5};
        byte[] last = {0, 0, 0, 1, 0x41, 6};
        // Sequence numbers are unsigned 32-bit: 0xFFFFFFFF is followed by 0. 2 is a gap. Each
        // frame that is to be decoded is waited for, so the queue is empty when the next comes.
        sendAndAwait(wdmp(3, 1, 1, -1, key1), decoded, 1);
        sendAndAwait(wdmp(3, 0, 0, 0, next), decoded, 2);
        // These two frames are sent without waiting for a decode, because neither is expected to
        // reach the decoder; the idle(200) and the count of 4 below confirm it.
        MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, 0, 0, 2, afterGap));
        MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, 0, 0, 3, stillWaiting));
        sendAndAwait(wdmp(3, 1, 1, 4, key2), decoded, 3);
        sendAndAwait(wdmp(3, 0, 0, 5, last), decoded, 4);
        StandInSession.idle(200);
        // Four of the six units reach the decoder, in this order: key1, next, key2, last.
        assertEquals(4, decoded.size());
        assertArrayEquals(key1, decoded.get(0));
        assertArrayEquals(next, decoded.get(1));
        assertArrayEquals(key2, decoded.get(2));
        assertArrayEquals(last, decoded.get(3));

        // The first frame shown takes the loading card away and marks the screen live.
        StandInSession.idleUntil("the loading card to go", () -> view.loadingOverlay.getVisibility() == View.GONE);
        assertTrue(view.streamReady);
        assertTrue(activity.secondScreenActive);
    }

    @Test
    public void whenDecodingFallsSixFramesBehindTheQueuedFramesAreDroppedUntilTheNextKeyframe() throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        SecondScreenView view = openWithDecoder(decoded);
        // Rendering falls behind: on the decoder thread, none stays posted while a keyframe and
        // six frames that follow it arrive.
        SecondScreenDecoder decoder = view.surfaceCallback;
        // The latch is released by the task posted to the decoder's handler, so await returns only
        // after the stall is in place on that thread.
        CountDownLatch held = new CountDownLatch(1);
        decoder.handler.post(() -> {
            // With renderPending set and the render runnable removed, no render runs while the
            // frames below queue up.
            decoder.renderPending = true;
            decoder.handler.removeCallbacks(decoder.renderRunnable);
            held.countDown();
        });
        held.await();
        // Sequences 0 to 6: sequence 0 is built like the key units above, and the six after it
        // like the others.
        for (int sequence = 0; sequence < 7; sequence++) {
            byte[] unit = {0, 0, 0, 1, (byte) (sequence == 0 ? 0x65 : 0x41), (byte) sequence};
            MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, sequence == 0 ? 1 : 0, sequence == 0 ? 1 : 0, sequence, unit));
        }
        // lastFrameNumber reaching 6 means all seven frames were received while rendering stayed
        // stalled.
        StandInSession.idleUntil("the seventh frame", () -> Long.valueOf(6).equals(decoder.lastFrameNumber));
        decoder.renderPending = false;
        // Clearing the flag and scheduling a render at 0 lets rendering resume. None of the seven
        // queued frames gets decoded: the only unit decoded is the one with sequence 7.
        decoder.scheduleRender(0L);
        byte[] key = {0, 0, 0, 1, 0x65, 7};
        sendAndAwait(wdmp(3, 1, 1, 7, key), decoded, 1);
        StandInSession.idle(200);
        assertEquals(1, decoded.size());
        assertArrayEquals(key, decoded.get(0));
    }

    /** Opens the screen with a decoder that records each unit it is fed, once its surface exists. */
    private SecondScreenView openWithDecoder(List<byte[]> decoded) throws Exception {
        // Registers a video/avc codec with 65536-byte (1 << 16) input and output buffers. Its
        // processing copies each input unit into decoded and passes it through unchanged to the
        // output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit);
        }));
        SecondScreenView view = open();
        // The SurfaceView tells its holder's callbacks once its surface exists.
        ((ShadowReadySurfaceView) Shadow.extract(view.surfaceView)).holder.created();
        StandInSession.idleUntil("the decoder", () -> view.surfaceCallback.configured);
        return view;
    }

    /**
     * count is the total number of decoded units expected so far, not the number this frame adds.
     */
    private void sendAndAwait(byte[] frame, List<byte[]> decoded, int count) throws Exception {
        MediaLinks.sendOverWebSocket(session.desktop, frame);
        StandInSession.idleUntil("decoded frame #" + count, () -> decoded.size() >= count);
    }

    @Test
    public void theDesktopsErrorsCloseTheScreenWithItsMessageAndAPulledCableGivesUpAfterItsDeadline() throws Exception {
        // The screen is opened without a cable. The desktop's refusal arrives as a display status
        // carrying an error code and a message.
        open();
        // The fourth argument is the text that the dialog must show verbatim.
        session.desktop.sendDisplayStatus(false, "display_limit_reached", null, "Only two displays at once.");
        StandInSession.idleUntil("the screen to close", () -> activity.secondScreenView == null);
        assertDialog("Second Screen Unavailable", "Only two displays at once.");

        // A live screen whose cable is pulled waits for it to come back, then gives up.
        session.plugInUsb();
        SecondScreenView view = open();
        StandInSession.idleUntil("the screen going live", () -> activity.secondScreenActive);
        // Once the screen is live, pulling the cable puts the activity into reconnecting and
        // changes the view's texts instead of closing the view.
        UsbCable.pull();
        StandInSession.idleUntil("the reconnect", () -> activity.usbReconnecting);
        assertEquals("USB disconnected. Reconnecting", view.subtitleText.getText().toString());
        assertEquals("Reconnecting Second Screen", view.titleText.getText().toString());
        // At 12 s the same view is still open. After 13 s more, 25 s in total, the reconnect
        // deadline has passed and the screen closes with its dialog.
        StandInSession.idle(12_000);
        assertSame(view, activity.secondScreenView);
        StandInSession.idle(13_000);
        assertNull(activity.secondScreenView);
        assertDialog("Second Screen Disconnected",
                "The USB connection did not come back. Reconnect the cable and open Second Screen again.");
    }
}
