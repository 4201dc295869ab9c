package app.ui;

import com.google.gson.JsonObject;

/**
 * Kind 0 fades out the loading overlay, 1 asks for a stream refresh, and any other kind hides the
 * overlay; kind 2 runs as the fade's end action.
 */
public final class OverlayTask implements Runnable {

    public final int kind;
    public final SecondScreenView overlay;

    public OverlayTask(SecondScreenView overlay, int i) {
        this.kind = i;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            SecondScreenView this$0 = overlay;
            // Fade out the loading overlay, then hide it.
            this$0.streamReady = true;
            // streamReady is set before the fade starts, so it is already true during the 180 ms
            // animation.
            this$0.loadingOverlay.animate().alpha(0f).setDuration(180L).withEndAction(new OverlayTask(this$0, 2)).start();
            break;
        }
        case 1: {
            // Sent only while the overlay is shown and USB has handshaked; otherwise neither the
            // request nor the status text changes.
            SecondScreenView this$0 = overlay;
            // Ask the desktop to refresh the display stream.
            if (this$0.overlayShown && this$0.client.usbTransport.isDetecting()) {
                this$0.setStatusText("Resuming Second Screen\u2026");
                DesktopClient client = this$0.client;
                JsonObject request = new JsonObject();
                request.addProperty("type", "display.control");
                request.addProperty("action", "refresh");
                client.usbTransport.enqueueText(client.json.toJson(request));
            }
            break;
        }
        default: {
            SecondScreenView this$0 = overlay;
            // 8 is View.GONE, so the hidden overlay also gives up its layout space.
            this$0.loadingOverlay.setVisibility(8);
        }
        }
    }
}
