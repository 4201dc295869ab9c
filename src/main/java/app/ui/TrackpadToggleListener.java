/*
 * Reacts to the combined-trackpad switch by storing the new state on the view and in preferences,
 * then resetting input and laying out the view again.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.widget.CompoundButton;

import kotlin.jvm.internal.Intrinsics;

public final class TrackpadToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final TrackpadView owner;

    public TrackpadToggleListener(TrackpadView owner) {
        this.owner = owner;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
        TrackpadView trackpadView = this.owner;
        trackpadView.combinedTrackpadEnabled = isChecked;
        trackpadView.prefs.edit().putBoolean("combined-trackpad-enabled", isChecked).apply();
        trackpadView.keyboardRow.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Pointer capture ends and every held key is released before the layout changes, so no
        // input stays active across the switch.
        trackpadView.endPointerCapture();
        KeyboardView keyboard = trackpadView.keyboardView;
        if (keyboard != null) {
            keyboard.releaseAll();
        }
        // Turning the switch on shows the keyboard. Turning it off detaches the keyboard only when
        // the input mode is "trackpad" and otherwise leaves it alone.
        if (isChecked) {
            trackpadView.showKeyboard();
        } else if (Intrinsics.areEqual(trackpadView.inputMode, "trackpad")) {
            trackpadView.detachKeyboard();
        }
        // The layout is recomputed at the current size, and a full layout pass is requested.
        trackpadView.safeLayout(trackpadView.getWidth(), trackpadView.getHeight());
        trackpadView.requestLayout();
    }
}
