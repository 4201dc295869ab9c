/*
 * Reacts to display configuration changes by having the overlay reapply its preview transform and
 * then resend its stream configuration, while display additions and removals are ignored.
 */
package app.ui;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final CameraOverlayView overlay;

    public DisplayChangeListener(CameraOverlayView overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        CameraOverlayView overlay = this.overlay;
        overlay.applyPreviewTransform();
        overlay.sendStreamConfig();
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
