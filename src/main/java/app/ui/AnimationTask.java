/*
 * Reveals the control surface of MainActivity over two frames. Kind 0 applies the activity's
 * current insets to the view and posts a kind 1 task with postOnAnimation. That second task makes
 * the view visible and fades it in.
 */
package app.ui;

import android.view.View;

import com.ralvovan.controlpad.MainActivity;

public final class AnimationTask implements Runnable {
    /**
     * 0 runs the inset step; any other value runs the fade-in step.
     */
    public final int kind;
    public final MainActivity activity;
    public final TrackpadView view;

    public AnimationTask(MainActivity activity, TrackpadView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = this.activity;
                TrackpadView view = this.view;
                // Skipped if controlSurface has been replaced since this task was posted.
                if (activity.controlSurface == view) {
                    view.setSafeInsets(activity.insetLeft, activity.insetTop, activity.insetRight, activity.insetBottom);
                    // Queued for a later animation frame, after the insets have been set.
                    view.postOnAnimation(new AnimationTask(activity, view, 1));
                }
                break;
            default:
                MainActivity activity2 = this.activity;
                TrackpadView view2 = this.view;
                if (activity2.controlSurface == view2) {
                    // Alpha then animates to 1 over 180 ms.
                    view2.setVisibility(View.VISIBLE);
                    view2.animate().alpha(1f).setDuration(180L).start();
                }
                break;
        }
    }
}
