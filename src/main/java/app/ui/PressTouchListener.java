/*
 * Turns touches on one keypad key view into press and release events. A down press dims and
 * shrinks the view, registers an ActivePress with a new PressRepeater, sends the key as pressed
 * and schedules the repeater; lifting, cancelling or sliding off the view ends the press through
 * the KeypadView's releaseView. Every event returns true so the view keeps receiving the gesture.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.input.PressRepeater;

public final class PressTouchListener implements View.OnTouchListener {

    public final KeySpec item;
    public final TextView label;
    public final KeypadView pressHandler;

    public PressTouchListener(KeypadView pressHandler, KeySpec item, TextView label) {
        this.pressHandler = pressHandler;
        this.item = item;
        this.label = label;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        String key = this.item.key;
        int actionMasked = motionEvent.getActionMasked();
        KeypadView pressHandler = this.pressHandler;
        TextView label = this.label;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // Releasing first lets releaseView handle any press still recorded for this view
                // before put replaces that entry.
                pressHandler.releaseView(view);
                view.setAlpha(0.55f);
                view.setScaleX(0.97f);
                view.setScaleY(0.97f);
                view.performHapticFeedback(3);
                PressRepeater pressRepeater = new PressRepeater(pressHandler, view, this.item, label);
                pressHandler.activePresses.put(view, new ActivePress(key, pressRepeater));
                pressHandler.keyListener.invoke(key, Boolean.TRUE, Boolean.FALSE);
                // The repeater first runs 420 ms after the press, posted on the label's handler.
                label.getHandler().postDelayed(pressRepeater, 420L);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressHandler.releaseView(view);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving outside the view's bounds ends the press even while the finger is still
                // down.
                if (motionEvent.getX() < 0.0f || motionEvent.getX() >= view.getWidth() || motionEvent.getY() < 0.0f || motionEvent.getY() >= view.getHeight()) {
                    pressHandler.releaseView(view);
                }
                return true;
            default:
                return true;
        }
    }
}
