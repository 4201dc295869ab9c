package app.ui;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import com.ralvovan.controlpad.MainActivity;

/**
 * One Runnable shared by several MainActivity callbacks; kind picks the action, and any kind other
 * than 0 to 3 removes the lyrics view.
 */
public final class MainActivityTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            MainActivity this$0 = activity;
            this$0.hideSystemUi();
            return;
        }
        case 1: {
            MainActivity this$0 = activity;
            SecondScreenView secondScreenView = this$0.secondScreenView;
            // Polling ends on its own once the view is gone or secondScreenPending is cleared,
            // because only the branches below schedule another tick.
            if (secondScreenView != null && this$0.secondScreenPending) {
                // Past the deadline, the handshaking flag picks the message: if USB handshaked,
                // the cable worked but the desktop never started the display.
                if (SystemClock.elapsedRealtime() >= this$0.secondScreenDeadline) {
                    // Read before stopSecondScreen runs, so the message reflects the state from
                    // before the stop.
                    boolean transportOpened = this$0.client.usbTransport.isDetecting();
                    this$0.stopSecondScreen(false);
                    this$0.showMessage(transportOpened ? "Second Screen Did Not Start" : "USB Not Detected",
                        transportOpened
                            ? "WingDeck connected by USB, but the computer did not start the display. Please try again."
                            : "Keep this device unlocked, reconnect the USB cable, and open Second Screen again.");
                } else if (!this$0.client.usbTransport.isDetecting()) {
                    // Clearing secondScreenConnected makes a later tick send the start request
                    // again once USB handshakes.
                    this$0.secondScreenConnected = false;
                    this$0.client.resumeUsb();
                    secondScreenView.setConnected(false, "Waiting for the USB connection");
                    this$0.scheduleRefresh(1200L);
                } else {
                    if (!this$0.secondScreenConnected) {
                        // Keep sending the start request until the desktop accepts it.
                        NativeDisplayDescriptor display = secondScreenView.computeStreamConfig();
                        DesktopClient client = secondScreenView.client;
                        secondScreenView.resetSequence.invoke();
                        this$0.secondScreenConnected = client.sendDisplayControl("start", display, true, ((Number) secondScreenView.clock.invoke()).longValue());
                        secondScreenView.setConnected(false, "Starting the desktop display");
                    } else {
                        // Ask the desktop for the current display status.
                        JsonObject request = new JsonObject();
                        request.addProperty("type", "display.status");
                        this$0.client.usbTransport.sendText(this$0.client.json.toJson(request));
                    }
                    // While handshaking, this polls every 1200 ms until the deadline branch above
                    // stops it.
                    this$0.scheduleRefresh(1200L);
                }
            }
            return;
        }
        case 2: {
            MainActivity this$0 = activity;
            this$0.applyInsets();
            TrackpadView controlSurface = this$0.controlSurface;
            if (controlSurface != null) {
                controlSurface.post(new ViewActionRunnable(controlSurface, 5));
            }
            SecondScreenView secondScreenView = this$0.secondScreenView;
            if (secondScreenView != null) {
                secondScreenView.onMove(this$0.insetLeft, this$0.insetRight, this$0.insetBottom);
            }
            return;
        }
        case 3: {
            MainActivity this$0 = activity;
            this$0.updateDiscoveredList(this$0.nearbyDesktops);
            return;
        }
        default: {
            MainActivity this$0 = activity;
            LyricsView lyricsView = this$0.lyricsView;
            if (lyricsView != null) {
                this$0.content.removeView(lyricsView);
            }
            // Cleared even when no view was attached, so later null checks see it as gone.
            this$0.lyricsView = null;
            break;
        }
        }
    }
}
