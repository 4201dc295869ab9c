package app.ui;

import android.view.View;

public final class TrackpadSpeedClickListener implements View.OnClickListener {
    public final TrackpadView owner;
    public final int speedIndex;

    public TrackpadSpeedClickListener(TrackpadView trackpadView, int i) {
        this.owner = trackpadView;
        this.speedIndex = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TrackpadView trackpadView = this.owner;
        View view2 = trackpadView.speedRow;
        // Picking the speed already in use does nothing: no preference write, no haptic, no fade.
        if (trackpadView.speedIndex == this.speedIndex) {
            return;
        }
        // Pending motion is flushed before the index changes, so motion gathered so far is not
        // handled at the new speed.
        trackpadView.flushPendingMotion();
        int i = this.speedIndex;
        trackpadView.speedIndex = i;
        trackpadView.prefs.edit().putInt("trackpad-speed-index", i).apply();
        trackpadView.refreshSpeedButtons();
        view2.performHapticFeedback(3);
        view2.animate().cancel();
        view2.setAlpha(0.9f);
        // Cancelling first keeps a running fade from overriding the flash; the row jumps to 0.9
        // and fades to 0.58 after 800 ms over 350 ms.
        view2.animate().alpha(0.58f).setStartDelay(800L).setDuration(350L).start();
    }
}
