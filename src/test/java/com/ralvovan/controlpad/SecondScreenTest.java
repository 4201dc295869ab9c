package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.assertDialog;
import static com.ralvovan.controlpad.MediaLinks.utf8;
import static com.ralvovan.controlpad.MediaLinks.wdmp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui.MainActionRunner;
import app.ui.SecondScreenView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

/** The USB second screen: opening it, the desktop's start and video, and the ways it ends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReadySurfaceView.class)
public class SecondScreenTest {
    @Rule
    public final StandInSession session = new StandInSession();
    MainActivity activity;

    @Before
    public void startPaired() throws Exception {
        activity = session.launchPaired();
    }

    @After
    public void stop() {
        activity.stopSecondScreen(false);
    }

    private SecondScreenView open() {
        new MainActionRunner(12, activity).invoke();
        SecondScreenView view = activity.secondScreenView;
        assertNotNull(view);
        assertSame(activity.content, view.getParent());
        return view;
    }

    @Test
    public void openingWaitsForUsbAndTheDeadlineSaysWhetherTheCableOrTheDesktopFailed() throws Exception {
        SecondScreenView view = open();
        StandInSession.idle(0);
        assertEquals("Waiting for the USB connection", view.subtitleText.getText().toString());
        assertEquals("USB RECONNECTING", view.titleLabel.getText().toString());

        StandInSession.idle(25_000);
        assertNull(activity.secondScreenView);
        assertNull(view.getParent());
        assertDialog("USB Not Detected", "Keep this device unlocked, reconnect the USB cable, and open Second Screen again.");

        // With the cable up, the start request goes out, but a desktop that never starts the
        // display is named as the cause.
        MediaLinks.UsbLink usb = MediaLinks.UsbLink.open(activity.client);
        usb.desktopSends(utf8("{\"type\":\"transport.keepalive\"}"));
        usb.awaitAppMessage("device.heartbeat", 1);
        SecondScreenView second = open();
        JsonObject start = usb.awaitAppMessage("display.control", 1);
        assertEquals("start", start.get("action").getAsString());
        assertEquals("Starting the desktop display", second.subtitleText.getText().toString());
        StandInSession.idle(25_000);
        assertNull(activity.secondScreenView);
        assertDialog("Second Screen Did Not Start",
                "WingDeck connected by USB, but the computer did not start the display. Please try again.");
    }

    @Test
    public void overUsbTheStartRequestCarriesTheDisplayAndTheFirstVideoFrameMakesItLive() throws Exception {
        MediaLinks.UsbLink usb = MediaLinks.UsbLink.open(activity.client);
        usb.desktopSends(utf8("{\"type\":\"transport.keepalive\"}"));
        usb.awaitAppMessage("device.heartbeat", 1);
        SecondScreenView view = open();

        JsonObject start = usb.awaitAppMessage("display.control", 1);
        assertEquals("start", start.get("action").getAsString());
        assertTrue(start.get("separateCursor").getAsBoolean());
        int width = start.get("width").getAsInt();
        int height = start.get("height").getAsInt();
        assertTrue(width > 0 && height > 0);
        assertEquals(activity.getResources().getConfiguration().orientation == 2 ? "landscape" : "portrait",
                start.get("orientation").getAsString());

        usb.desktopSends(utf8("{\"type\":\"display.status\",\"active\":true}"),
                wdmp(3, 1, 1, 1, new byte[]{0, 0, 0, 1, 0x65, 1}));
        StandInSession.idleUntil("the screen going live", () -> activity.secondScreenActive);
        assertFalse(activity.secondScreenPending);
        assertEquals("SECOND SCREEN", view.titleLabel.getText().toString());
        // Live, the start deadline no longer applies.
        StandInSession.idle(25_000);
        assertSame(view, activity.secondScreenView);

        // Closing tells the desktop; a late report that the display is active gets a stop, not a
        // new screen.
        activity.stopSecondScreen(true);
        JsonObject stop = usb.awaitAppMessage("display.control", 2);
        assertEquals("stop", stop.get("action").getAsString());
        assertNull(view.getParent());
        usb.desktopSends(utf8("{\"type\":\"display.status\",\"active\":true}"));
        JsonObject again = usb.awaitAppMessage("display.control", 3);
        assertEquals("stop", again.get("action").getAsString());
        assertNull(activity.secondScreenView);
    }

    @Test
    public void videoOverTheWebSocketReachesTheDecoderAndAGapWaitsForTheNextKeyframe() throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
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
        MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, 0, 0, 2, afterGap));
        MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, 0, 0, 3, stillWaiting));
        sendAndAwait(wdmp(3, 1, 1, 4, key2), decoded, 3);
        sendAndAwait(wdmp(3, 0, 0, 5, last), decoded, 4);
        StandInSession.idle(200);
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

    private void sendAndAwait(byte[] frame, List<byte[]> decoded, int count) throws Exception {
        MediaLinks.sendOverWebSocket(session.desktop, frame);
        StandInSession.idleUntil("decoded frame #" + count, () -> decoded.size() >= count);
    }

    @Test
    public void theDesktopsErrorsCloseTheScreenWithItsMessageAndALostCableGivesUpAfterItsDeadline() throws Exception {
        open();
        session.desktop.sendDisplayStatus(false, "display_limit_reached", null, "Only two displays at once.");
        StandInSession.idleUntil("the screen to close", () -> activity.secondScreenView == null);
        assertDialog("Second Screen Unavailable", "Only two displays at once.");

        // A live screen whose cable is lost waits for it to come back, then gives up.
        SecondScreenView view = open();
        MediaLinks.sendOverWebSocket(session.desktop, wdmp(3, 1, 1, 1, new byte[]{0, 0, 0, 1, 0x65}));
        StandInSession.idleUntil("the screen going live", () -> activity.secondScreenActive);
        session.desktop.sendDisplayStatus(false, null, "usb_disconnected", null);
        StandInSession.idleUntil("the reconnect", () -> activity.usbReconnecting);
        assertEquals("USB disconnected. Reconnecting", view.subtitleText.getText().toString());
        assertEquals("Reconnecting Second Screen", view.titleText.getText().toString());
        StandInSession.idle(12_000);
        assertSame(view, activity.secondScreenView);
        StandInSession.idle(13_000);
        assertNull(activity.secondScreenView);
        assertDialog("Second Screen Disconnected",
                "The USB connection did not come back. Reconnect the cable and open Second Screen again.");
    }
}
