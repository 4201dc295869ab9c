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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DesktopStandIn;

/**
 * Test helper for the media paths: WDMP frames, the stand-in desktop's binary WebSocket frames,
 * and a ready surface for the Second Screen decoder.
 */
final class MediaLinks {
    private MediaLinks() {
    }

    /** A WDMP frame, as the stand-in desktop builds them. */
    static byte[] wdmp(int channel, int packetType, int flags, int sequence, byte[] payload) {
        return DesktopStandIn.mediaFrame(channel, packetType, flags, sequence, payload);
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
