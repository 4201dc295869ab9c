package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import animation.PacketFramer;
import app.ui.AccessoryConnection;
import app.ui.DesktopClient;
import app.ui.UsbPacketHandler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;


import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DesktopStandIn;

/**
 * Test helper for the media paths: WDMP frames, the stand-in desktop's binary WebSocket frames,
 * a USB accessory link, and a ready surface for the Second Screen decoder.
 */
final class MediaLinks {
    static final int WDMP = 0x57444D50;

    private MediaLinks() {
    }

    /** A WDMP frame: the 24-byte big-endian header, then the payload. */
    static byte[] wdmp(int channel, int packetType, int flags, int sequence, byte[] payload) {
        return ByteBuffer.allocate(24 + payload.length).putInt(WDMP).put((byte) channel).put((byte) packetType)
                .putShort((short) flags).putInt(payload.length).putInt(sequence)
                .putLong(System.currentTimeMillis() * 1000L).put(payload).array();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a binary frame to the app on the stand-in desktop's open WebSocket. */
    static void sendOverWebSocket(DesktopStandIn desktop, byte[] frame) {
        assertEquals("open app sockets that took the frame", 1, desktop.sendMedia(frame));
    }

    /** The latest dialog's title and message, which the test expects to be shown. */
    static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog titled " + title, dialog);
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        }
    }

    /**
     * A USB accessory link as AccessoryConnection.openAccessory leaves it (a new generation, the
     * output stream, open), with the accessory's file replaced by memory: the desktop's bytes go
     * through the reader's PacketFramer and UsbPacketHandler as the reader thread (StreamWorker)
     * builds them, and what the app writes collects in a buffer.
     */
    static final class UsbLink {
        final AccessoryConnection usb;
        final long generation;
        final PacketFramer reader;
        private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

        private UsbLink(AccessoryConnection usb, long generation) {
            this.usb = usb;
            this.generation = generation;
            this.reader = new PacketFramer(new UsbPacketHandler(usb, generation));
        }

        static UsbLink open(DesktopClient client) throws Exception {
            AccessoryConnection usb = client.usbTransport;
            Field open = AccessoryConnection.class.getDeclaredField("isUsbOpen");
            open.setAccessible(true);
            synchronized (usb) {
                // As openAccessory: whatever was open is cleared first, without a notification.
                usb.resetConnection(false, false, null);
                long generation = usb.generation.incrementAndGet();
                usb.byteBudget.reset(generation);
                UsbLink link = new UsbLink(usb, generation);
                usb.output = new DataOutputStream(link.wire);
                open.setBoolean(usb, true);
                return link;
            }
        }

        /** The desktop writes each payload framed; the reader gets the stream 3 bytes a read. */
        void desktopSends(byte[]... payloads) throws IOException {
            byte[] stream = frames(payloads);
            for (int offset = 0; offset < stream.length; offset += 3) {
                byte[] read = Arrays.copyOfRange(stream, offset, Math.min(stream.length, offset + 3));
                reader.feed(read, read.length);
            }
        }

        /** What the app has written so far, split into payloads by a PacketFramer. */
        List<byte[]> appSent() throws IOException {
            byte[] bytes = wire.toByteArray();
            List<byte[]> payloads = new ArrayList<>();
            new PacketFramer((Function1<Object, Unit>) payload -> {
                payloads.add((byte[]) payload);
                return Unit.INSTANCE;
            }).feed(bytes, bytes.length);
            return payloads;
        }

        /** The JSON messages of this type the app has written, in order. */
        List<JsonObject> appMessages(String type) throws IOException {
            List<JsonObject> messages = new ArrayList<>();
            for (byte[] payload : appSent()) {
                JsonObject message = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                if (type.equals(message.get("type").getAsString())) {
                    messages.add(message);
                }
            }
            return messages;
        }

        /** Waits, running the main looper, until the app has written count messages of this type. */
        JsonObject awaitAppMessage(String type, int count) throws Exception {
            StandInSession.idleUntil("the app's " + type + " over USB", () -> {
                try {
                    return appMessages(type).size() >= count;
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            return appMessages(type).get(count - 1);
        }

        static byte[] frames(byte[]... payloads) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] payload : payloads) {
                out.writeBytes(ByteBuffer.allocate(4).putInt(payload.length).array());
                out.writeBytes(payload);
            }
            return out.toByteArray();
        }
    }

    /**
     * The SurfaceView's holder as on a device: it always has a Surface (Robolectric's has none), and
     * this one's is valid, as once the view is shown. Callbacks are kept, for the test to tell them
     * the surface was created.
     */
    static final class ReadySurface implements SurfaceHolder {
        final Surface surface = new Surface(new SurfaceTexture(0));
        final List<Callback> callbacks = new ArrayList<>();

        /** What the SurfaceView does once its surface exists. */
        void created() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceCreated(this);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1920, 1080);
        }
    }
}
