package app.ui;

import android.view.View;

import com.google.gson.JsonObject;

/**
 * Kind 0 fades out the loading overlay, 1 asks for a stream refresh, and any other kind hides the
 * overlay; kind 2 runs as the fade's end action.
 */
public final class OverlayTask implements Runnable {

    public final int kind;
    public final SecondScreenView overlay;

    public OverlayTask(SecondScreenView overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            SecondScreenView screen = overlay;
            // Fade out the loading overlay, then hide it.
            screen.streamReady = true;
            // streamReady is set before the fade starts, so it is already true during the 180 ms
            // animation.
            screen.loadingOverlay.animate().alpha(0f).setDuration(180L).withEndAction(new OverlayTask(screen, 2)).start();
            break;
        }
        case 1: {
            // Sent only while the overlay is shown and USB has handshaked; otherwise neither the
            // request nor the status text changes.
            SecondScreenView screen = overlay;
            // Ask the desktop to refresh the display stream.
            if (screen.overlayShown && screen.client.usbTransport.isDetecting()) {
                screen.setStatusText("Resuming Second Screen\u2026");
                DesktopClient client = screen.client;
                JsonObject request = new JsonObject();
                request.addProperty("type", "display.control");
                request.addProperty("action", "refresh");
                client.usbTransport.enqueueText(client.json.toJson(request));
            }
            break;
        }
        default: {
            SecondScreenView screen = overlay;
            // GONE, not INVISIBLE, so the hidden overlay also gives up its layout space.
            screen.loadingOverlay.setVisibility(View.GONE);
        }
        }
    }
}
