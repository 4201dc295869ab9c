/*
 * Handles a click on one natural-scrolling choice: only when it differs from the trackpad's
 * setting, it flushes pending motion, saves the new value, refreshes the buttons and briefly
 * highlights the scroll row.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class NaturalScrollClickListener implements View.OnClickListener {
    public final TrackpadView owner;
    public final boolean enabled;

    public NaturalScrollClickListener(TrackpadView owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        TrackpadView trackpadView = this.owner;
        View scrollRow = trackpadView.scrollRow;
        boolean enabled = this.enabled;

        if (trackpadView.naturalScrolling != enabled) {
            trackpadView.flushPendingMotion();
            trackpadView.naturalScrolling = enabled;
            trackpadView.prefs.edit().putBoolean("natural-scrolling-enabled", enabled).apply();
            trackpadView.updateNaturalButtons();
            scrollRow.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // Cancelling first keeps an earlier fade from running on; the row jumps to 0.90 alpha,
            // then after 800 ms fades to 0.58 over 350 ms.
            scrollRow.animate().cancel();
            scrollRow.setAlpha(0.90f);
            scrollRow.animate().alpha(0.58f).setStartDelay(800L).setDuration(350L).start();
        }
    }
}
