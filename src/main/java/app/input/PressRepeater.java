package app.input;

import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import app.ui.ActivePress;
import app.ui.KeySpec;
import app.ui.KeypadView;

/**
 * Auto-repeat of a held numpad key. PressTouchListener posts it 420 ms after the key went down;
 * while the key is still held it sends the key's down again with repeat=true and posts itself for
 * the next repeat on the keypad's handler, where KeypadView.releaseView removes it.
 */
public final class PressRepeater implements Runnable {
    public final KeypadView keypad;
    public final View view;
    public final KeySpec key;
    public final TextView label;

    public PressRepeater(KeypadView keypad, View view, KeySpec key, TextView label) {
        this.keypad = keypad;
        this.view = view;
        this.key = key;
        this.label = label;
    }

    @Override
    public final void run() {
        // The first post goes to the label's handler, which releaseView cannot cancel, so the
        // repeater checks that it is still the active press of its view.
        Object active = this.keypad.activePresses.get(this.view);
        if (!(active instanceof ActivePress) || ((ActivePress) active).repeater != this) {
            return;
        }
        this.keypad.keyListener.invoke(this.key.key, Boolean.TRUE, Boolean.TRUE);
        this.keypad.handler.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
    }

    @Override
    public String toString() {
        return "PressRepeater(key=" + this.key.key + ")";
    }
}
