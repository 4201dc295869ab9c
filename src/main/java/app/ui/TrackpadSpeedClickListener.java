/*
 * Click handler for one trackpad speed button: choosing a new speed stores it on the view and in
 * preferences, refreshes the buttons and gives brief feedback on the speed row.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class TrackpadSpeedClickListener implements View.OnClickListener {
    public final TrackpadView owner;
    public final int speedIndex;

    public TrackpadSpeedClickListener(TrackpadView trackpadView, int speedIndex) {
        this.owner = trackpadView;
        this.speedIndex = speedIndex;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TrackpadView trackpadView = this.owner;
        View speedRow = trackpadView.speedRow;
        // Tapping the current speed does nothing and gives no feedback.
        if (trackpadView.speedIndex == this.speedIndex) {
            return;
        }
        // Pending motion is flushed while the old index is still in place.
        trackpadView.flushPendingMotion();
        int index = this.speedIndex;
        trackpadView.speedIndex = index;
        trackpadView.prefs.edit().putInt("trackpad-speed-index", index).apply();
        trackpadView.refreshSpeedButtons();
        speedRow.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Any running fade is cancelled first, so repeated taps restart it: the row jumps to 0.9
        // alpha, waits 800 ms, then fades to 0.58 over 350 ms.
        speedRow.animate().cancel();
        speedRow.setAlpha(0.9f);
        speedRow.animate().alpha(0.58f).setStartDelay(800L).setDuration(350L).start();
    }
}
