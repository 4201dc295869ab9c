package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.utf8;
import static com.ralvovan.controlpad.MediaLinks.wdmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import animation.PacketFramer;
import app.ui.AccessoryConnection;
import app.ui.CursorView;
import app.ui.UsbPacketHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCable;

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
        // On the cable of a phone not yet paired, the desktop sends nothing after its keepalive but
        // the pairing request, so what else reaches the app here is only what the test feeds it.
        activity = session.launch();
        session.plugInUsb();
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

    /** Each payload with its length before it, as on the cable. */
    static byte[] frames(byte[]... payloads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] payload : payloads) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(payload.length).array());
            out.writeBytes(payload);
        }
        return out.toByteArray();
    }

    /** A reader of the open link, as its reader thread (StreamWorker) builds it. */
    private PacketFramer reader() {
        AccessoryConnection usb = activity.client.usbTransport;
        return new PacketFramer(new UsbPacketHandler(usb, usb.generation.get()));
    }

    /** The reader gets the stream 3 bytes a read. */
    static void feedInThrees(PacketFramer reader, byte[] stream) throws IOException {
        for (int offset = 0; offset < stream.length; offset += 3) {
            byte[] read = Arrays.copyOfRange(stream, offset, Math.min(stream.length, offset + 3));
            reader.feed(read, read.length);
        }
    }

    /** Waits, running the main looper, until the desktop has had count heartbeats over USB; returns how many. */
    private int heartbeats(int count) throws InterruptedException {
        StandInSession.idleUntil(count + " heartbeats", () -> session.desktop.messages("usb", "device.heartbeat").size() >= count);
        StandInSession.idle(100);
        return session.desktop.messages("usb", "device.heartbeat").size();
    }

    @Test
    public void readsEndingAnywhereGiveWholePacketsRoutedByTheirMagic() throws Exception {
        PacketFramer reader = reader();
        // Text, an empty packet (nothing to deliver), media, text.
        byte[] stream = frames(KEEPALIVE, new byte[0], cursorAt(1000, 2000), KEEPALIVE);
        // One byte a read: every read ends inside a length or a payload.
        for (byte value : stream) {
            reader.feed(new byte[]{value}, 1);
        }
        // Media frames are handled on the reading thread; text goes to the main thread.
        assertEquals(1000, cursor.cursorX);
        assertEquals(2000, cursor.cursorY);
        assertTrue(cursor.active);
        // The desktop's own keepalive was answered first.
        assertEquals(3, heartbeats(3));

        // All of it in one read, from a buffer longer than the count read into it.
        byte[] again = frames(KEEPALIVE, cursorAt(3000, 4000));
        byte[] buffer = Arrays.copyOf(again, again.length + 64);
        Arrays.fill(buffer, again.length, buffer.length, (byte) 0x7F);
        reader.feed(buffer, again.length);
        assertEquals(3000, cursor.cursorX);
        assertEquals(4000, cursor.cursorY);
        assertEquals(4, heartbeats(4));
    }

    @Test
    public void anOversizedLengthStopsTheReaderAndBrokenOrStalePacketsAreDropped() throws Exception {
        PacketFramer reader = reader();
        // A media frame whose header claims more payload than it carries is dropped.
        byte[] broken = cursorAt(111, 222);
        ByteBuffer.wrap(broken).putInt(8, 6);
        feedInThrees(reader, frames(broken, KEEPALIVE));
        assertEquals(2, heartbeats(2));
        assertEquals(0, cursor.cursorX);
        assertFalse(cursor.active);

        // After the cable is pulled and plugged in again, packets still read for the old link are
        // dropped (the new link's first heartbeat answers the desktop's keepalive).
        UsbCable.pull();
        session.plugInUsb();
        PacketFramer reopened = reader();
        feedInThrees(reader, frames(KEEPALIVE, cursorAt(555, 666)));
        feedInThrees(reopened, frames(KEEPALIVE));
        assertEquals(4, heartbeats(4));
        assertEquals(0, cursor.cursorX);

        // A length over 12 MiB means the stream is out of step: the reader gives up on it.
        byte[] tooLong = ByteBuffer.allocate(4).putInt(PacketFramer.MAX_PAYLOAD_BYTES + 1).array();
        assertThrows(IOException.class, () -> reopened.feed(tooLong, 4));
    }
}
