package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.input.PressRepeater;

public final class PressTouchListener implements View.OnTouchListener {

    public final KeySpec item;
    public final TextView label;
    public final KeypadView pressHandler;

    public PressTouchListener(KeypadView pressHandler, KeySpec controlItem, TextView textView) {
        this.pressHandler = pressHandler;
        this.item = controlItem;
        this.label = textView;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        String str = this.item.key;
        int actionMasked = motionEvent.getActionMasked();
        KeypadView pressHandler = this.pressHandler;
        TextView textView = this.label;
        switch (actionMasked) {
            case 0:
                pressHandler.releaseView(view);
                view.setAlpha(0.55f);
                view.setScaleX(0.97f);
                view.setScaleY(0.97f);
                view.performHapticFeedback(3);
                PressRepeater pressRepeater = new PressRepeater(pressHandler, view, this.item, textView);
                pressHandler.activePresses.put(view, new ActivePress(str, pressRepeater));
                pressHandler.keyListener.invoke(str, Boolean.TRUE, Boolean.FALSE);
                textView.getHandler().postDelayed(pressRepeater, 420L);
                return true;
            case 1:
            case 3:
                pressHandler.releaseView(view);
                return true;
            case 2:
                if (motionEvent.getX() < 0.0f || motionEvent.getX() >= view.getWidth() || motionEvent.getY() < 0.0f || motionEvent.getY() >= view.getHeight()) {
                    pressHandler.releaseView(view);
                }
                return true;
            default:
                return true;
        }
    }
}
