package app.ui;

import android.widget.CompoundButton;

import kotlin.jvm.internal.Intrinsics;

/**
 * Persists and applies the combined-trackpad switch, then rebuilds the layout so the new mode
 * takes effect at once.
 */
public final class TrackpadToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final TrackpadView owner;

    public TrackpadToggleListener(TrackpadView owner) {
        this.owner = owner;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        TrackpadView trackpadView = this.owner;
        trackpadView.combinedTrackpadEnabled = z;
        trackpadView.prefs.edit().putBoolean("combined-trackpad-enabled", z).apply();
        // Feedback constant 3 is HapticFeedbackConstants.KEYBOARD_TAP.
        trackpadView.keyboardRow.performHapticFeedback(3);
        // Pointer capture and held keys are released before switching, so no press or capture
        // carries over into the other layout.
        trackpadView.endPointerCapture();
        KeyboardView buttonPanel = trackpadView.keyboardView;
        if (buttonPanel != null) {
            buttonPanel.releaseAll();
        }
        // Turning on shows the keyboard; turning off detaches it only while the input mode is
        // "trackpad".
        if (z) {
            trackpadView.showKeyboard();
        } else if (Intrinsics.areEqual(trackpadView.inputMode, "trackpad")) {
            trackpadView.detachKeyboard();
        }
        trackpadView.safeLayout(trackpadView.getWidth(), trackpadView.getHeight());
        trackpadView.requestLayout();
    }
}
