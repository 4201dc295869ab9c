/*
 * A touch listener that gives press feedback by animating the touched view, with haptic feedback
 * on press. Style 0 dims the view; style 1 shrinks and dims it; any other style fades between two
 * partial alpha levels. Press animations are short and release animations slower. The listener
 * never consumes the event, so normal click handling still runs.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class PressFeedbackListener implements View.OnTouchListener {
    public final int style;

    public PressFeedbackListener(int style) {
        this.style = style;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.style) {
            case 0:
                int actionMasked = motionEvent.getActionMasked();
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                        // Up and cancel both restore the view, so a press dragged away does not
                        // leave it dimmed.
                        view.animate().alpha(1.0f).setDuration(180L).start();
                    }
                } else {
                    view.animate().alpha(0.52f).setDuration(60L).start();
                    view.performHapticFeedback(3);
                }
                // Returning false lets the view's own onTouchEvent still run, so clicks still
                // fire.
                return false;
            case 1:
                int actionMasked2 = motionEvent.getActionMasked();
                if (actionMasked2 != MotionEvent.ACTION_DOWN) {
                    if (actionMasked2 == MotionEvent.ACTION_UP || actionMasked2 == MotionEvent.ACTION_CANCEL) {
                        view.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(140L).start();
                    }
                } else {
                    view.animate().scaleX(0.95f).scaleY(0.95f).alpha(0.85f).setDuration(80L).start();
                    view.performHapticFeedback(3);
                }
                return false;
            default:
                int actionMasked3 = motionEvent.getActionMasked();
                if (actionMasked3 != MotionEvent.ACTION_DOWN) {
                    if (actionMasked3 == MotionEvent.ACTION_UP || actionMasked3 == MotionEvent.ACTION_CANCEL) {
                        // In this style the resting alpha is 0.62, not 1.0, so the view stays
                        // partly transparent after release.
                        view.animate().alpha(0.62f).setDuration(180L).start();
                    }
                } else {
                    view.animate().alpha(0.42f).setDuration(60L).start();
                    view.performHapticFeedback(3);
                }
                return false;
        }
    }
}
