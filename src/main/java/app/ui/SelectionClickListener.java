/*
 * A dialog click handler whose two fields change meaning by kind. For kind 0, item is the
 * CameraPanel and activity is the chosen CameraCaptureMode. Otherwise item is the list of
 * SwitchTarget options and activity is the MainActivity. which picks a frame rate in the first
 * case and a computer in the second.
 */
package app.ui;

import android.content.DialogInterface;

import com.ralvovan.controlpad.MainActivity;

import java.util.List;

public final class SelectionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object item;
    public final Object activity;

    public SelectionClickListener(Object item, int kind, Object activity) {
        this.kind = kind;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
        case 0: {
            CameraPanel panel = (CameraPanel) this.item;
            CameraCaptureMode captureMode = (CameraCaptureMode) this.activity;
            panel.requestedWidth = captureMode.width;
            panel.requestedHeight = captureMode.height;
            // which indexes frameRates directly, which matches the label order built for the
            // frame-rate chooser.
            panel.requestedFps = ((Number) captureMode.frameRates.get(which)).intValue();
            panel.torchEnabled = false;
            panel.startCamera();
            break;
        }
        default: {
            List options = (List) this.item;
            MainActivity activity = (MainActivity) this.activity;
            SwitchTarget target = (SwitchTarget) options.get(which);
            // Picking the computer that is already active only reconnects, and only when the
            // client is neither connected nor on USB.
            if (target.active) {
                if (!activity.client.isConnectedOrUsb()) {
                    // attemptedAddresses is emptied first, so maybeReconnect starts with no
                    // address marked as attempted.
                    activity.client.attemptedAddresses.clear(); activity.client.maybeReconnect();
                }
            } else {
                // While USB is detected, switching is refused with a message and nothing else
                // changes.
                if (activity.client.usbTransport.isDetecting()) { activity.showMessage("Switch Computer", "Disconnect the USB cable before switching to another computer."); return; }
                // Stop pointer capture and clear pending trackpad motion before switching computers.
                TrackpadView controlSurface = activity.controlSurface;
                if (controlSurface != null) {
                    controlSurface.endPointerCapture();
                    controlSurface.pendingScrollX = 0.0F;
                    controlSurface.pendingScrollY = 0.0F;
                    controlSurface.scrollVelocityX = 0.0F;
                    controlSurface.scrollVelocityY = 0.0F;
                    controlSurface.activePointers = 0;
                    controlSurface.pointerCaptured = false;
                    controlSurface.cancelPendingMotion();
                }
                // Trackpad mode is turned off and the header shows the new computer's name before
                // connecting. Both steps are skipped when there is no trackpad view.
                if (activity.controlSurface != null) activity.client.sendTrackpadMode(false);
                if (activity.controlSurface != null) activity.controlSurface.updateHeader(false, target.desktop.name);
                activity.client.connectWithCredential(target.desktop, target.credential);
                // The new credential is applied before reconnectIfNeeded runs.
                activity.client.reconnectIfNeeded();
            }
        }
        }
    }
}
