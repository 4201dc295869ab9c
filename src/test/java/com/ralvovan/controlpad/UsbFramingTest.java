package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.utf8;
import static com.ralvovan.controlpad.MediaLinks.wdmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import animation.PacketFramer;
import app.ui.CursorView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The USB accessory stream: u32 big-endian length-prefixed packets, split by PacketFramer however
 * the reads fall, and routed by UsbPacketHandler: "WDMP" media frames straight to MainActivity,
 * anything else as the desktop's JSON text.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbFramingTest {
    static final byte[] KEEPALIVE = utf8("{\"type\":\"transport.keepalive\"}");

    @Rule
    public final StandInSession session = new StandInSession();
    MainActivity activity;
    CursorView cursor;

    @Before
    public void startWithASecondScreen() throws Exception {
        activity = session.launchPaired();
        activity.startSecondScreen(true);
        cursor = activity.secondScreenView.videoView;
    }

    @After
    public void stop() {
        activity.stopSecondScreen(false);
    }

    /** A cursor packet (media channel 5): x and y as u16, then flags, bit 0 visible. */
    static byte[] cursorAt(int x, int y) {
        return wdmp(5, 0, 0, 1, ByteBuffer.allocate(5).putShort((short) x).putShort((short) y).put((byte) 1).array());
    }

    @Test
    public void readsEndingAnywhereGiveWholePacketsRoutedByTheirMagic() throws Exception {
        MediaLinks.UsbLink usb = MediaLinks.UsbLink.open(activity.client);
        // Text, an empty packet (nothing to deliver), media, text.
        byte[] stream = MediaLinks.UsbLink.frames(KEEPALIVE, new byte[0], cursorAt(1000, 2000), KEEPALIVE);
        // One byte a read: every read ends inside a length or a payload.
        for (byte value : stream) {
            usb.reader.feed(new byte[]{value}, 1);
        }
        // Media frames are handled on the reading thread; text goes to the main thread.
        assertEquals(1000, cursor.cursorX);
        assertEquals(2000, cursor.cursorY);
        assertTrue(cursor.active);
        usb.awaitAppMessage("device.heartbeat", 2);

        // All of it in one read, from a buffer longer than the count read into it.
        byte[] again = MediaLinks.UsbLink.frames(KEEPALIVE, cursorAt(3000, 4000));
        byte[] buffer = Arrays.copyOf(again, again.length + 64);
        Arrays.fill(buffer, again.length, buffer.length, (byte) 0x7F);
        usb.reader.feed(buffer, again.length);
        assertEquals(3000, cursor.cursorX);
        assertEquals(4000, cursor.cursorY);
        usb.awaitAppMessage("device.heartbeat", 3);
        StandInSession.idle(100);
        assertEquals(3, usb.appMessages("device.heartbeat").size());
    }

    @Test
    public void anOversizedLengthStopsTheReaderAndBrokenOrStalePacketsAreDropped() throws Exception {
        MediaLinks.UsbLink usb = MediaLinks.UsbLink.open(activity.client);
        usb.desktopSends(KEEPALIVE);
        usb.awaitAppMessage("device.heartbeat", 1);

        // A media frame whose header claims more payload than it carries is dropped.
        byte[] broken = cursorAt(111, 222);
        ByteBuffer.wrap(broken).putInt(8, 6);
        usb.desktopSends(broken, KEEPALIVE);
        usb.awaitAppMessage("device.heartbeat", 2);
        assertEquals(0, cursor.cursorX);
        assertFalse(cursor.active);

        // After the link is reopened, packets still read for the old one are dropped.
        MediaLinks.UsbLink reopened = MediaLinks.UsbLink.open(activity.client);
        usb.desktopSends(KEEPALIVE, cursorAt(555, 666));
        reopened.desktopSends(KEEPALIVE);
        reopened.awaitAppMessage("device.heartbeat", 1);
        StandInSession.idle(100);
        assertEquals(1, reopened.appMessages("device.heartbeat").size());
        assertEquals(0, cursor.cursorX);

        // A length over 12 MiB means the stream is out of step: the reader gives up on it.
        byte[] tooLong = ByteBuffer.allocate(4).putInt(PacketFramer.MAX_PAYLOAD_BYTES + 1).array();
        assertThrows(IOException.class, () -> reopened.reader.feed(tooLong, 4));
    }
}
