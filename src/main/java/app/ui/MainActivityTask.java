/*
 * One Runnable type carries five MainActivity jobs, selected by kind. They hide the system UI,
 * drive the second-screen startup over USB, reapply window insets to the trackpad and
 * second-screen views, refresh the nearby-desktop list, and remove the lyrics view. Every job
 * reads and writes fields on the shared MainActivity.
 */
package app.ui;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import com.ralvovan.controlpad.MainActivity;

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
            MainActivity host = activity;
            host.hideSystemUi();
            return;
        }
        case 1: {
            MainActivity host = activity;
            SecondScreenView secondScreenView = host.secondScreenView;
            // The check runs only while a second-screen view exists and a start is pending.
            // Otherwise it returns without asking for another pass.
            if (secondScreenView != null && host.secondScreenPending) {
                if (SystemClock.elapsedRealtime() >= host.secondScreenDeadline) {
                    // Read before stopSecondScreen, so the message can tell a detected transport
                    // whose desktop never started the display apart from having no USB at all.
                    boolean transportOpened = host.client.usbTransport.isDetecting();
                    host.stopSecondScreen(false);
                    host.showMessage(transportOpened ? "Second Screen Did Not Start" : "USB Not Detected",
                        transportOpened
                            ? "WingDeck connected by USB, but the computer did not start the display. Please try again."
                            : "Keep this device unlocked, reconnect the USB cable, and open Second Screen again.");
                } else if (!host.client.usbTransport.isDetecting()) {
                    // Losing the transport marks the screen disconnected, so once USB returns the
                    // start request is sent again.
                    host.secondScreenConnected = false;
                    host.client.resumeUsb();
                    secondScreenView.setConnected(false, "Waiting for the USB connection");
                    host.scheduleRefresh(1200L);
                } else {
                    if (!host.secondScreenConnected) {
                        // Keep sending the start request until the desktop accepts it.
                        NativeDisplayDescriptor display = secondScreenView.computeStreamConfig();
                        DesktopClient client = secondScreenView.client;
                        // The sequence is reset before each start attempt, and the current clock
                        // value travels with the request.
                        secondScreenView.resetSequence.invoke();
                        // A false result leaves secondScreenConnected false, so the next pass
                        // sends the start again.
                        host.secondScreenConnected = client.sendDisplayControl("start", display, true, ((Number) secondScreenView.clock.invoke()).longValue());
                        secondScreenView.setConnected(false, "Starting the desktop display");
                    } else {
                        // Ask the desktop for the current display status.
                        JsonObject request = new JsonObject();
                        request.addProperty("type", "display.status");
                        host.client.usbTransport.sendText(host.client.json.toJson(request));
                    }
                    // Both USB-present cases check again after 1200 ms. The deadline branch above
                    // does not reschedule.
                    host.scheduleRefresh(1200L);
                }
            }
            return;
        }
        case 2: {
            MainActivity host = activity;
            host.applyInsets();
            TrackpadView controlSurface = host.controlSurface;
            if (controlSurface != null) {
                // ViewActionRunnable kind 5 is queued on the trackpad view after the insets have
                // been applied.
                controlSurface.post(new ViewActionRunnable(controlSurface, 5));
            }
            SecondScreenView secondScreenView = host.secondScreenView;
            if (secondScreenView != null) {
                secondScreenView.onMove(host.insetLeft, host.insetRight, host.insetBottom);
            }
            return;
        }
        case 3: {
            MainActivity host = activity;
            host.updateDiscoveredList(host.nearbyDesktops);
            return;
        }
        default: {
            MainActivity host = activity;
            LyricsView lyricsView = host.lyricsView;
            if (lyricsView != null) {
                host.content.removeView(lyricsView);
            }
            // The field is cleared even when it was already null, so later checks find no lyrics
            // view.
            host.lyricsView = null;
            break;
        }
        }
    }
}
