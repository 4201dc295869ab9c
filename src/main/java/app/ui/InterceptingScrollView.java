package app.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.ralvovan.controlpad.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * ScrollView that holds a vertical drag while it can still scroll that way and lets its parent
 * intercept once it cannot.
 */
public final class InterceptingScrollView extends ScrollView {
    public float lastTouchY;
    public final int touchSlop;

    public InterceptingScrollView(MainActivity mainActivity) {
        super(mainActivity);
        this.touchSlop = ViewConfiguration.get(mainActivity).getScaledTouchSlop();
    }

    /**
     * Called from both the intercept and touch paths so the parent's intercept state is updated
     * wherever the event arrives.
     */
    public final void handleScrollIntercept(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        boolean z = true;
        // DOWN (0) records the start Y and blocks parent interception; UP (1) and CANCEL (3) lift
        // the block; only MOVE (2) goes on.
        if (actionMasked != 0) {
            if (actionMasked != 1 && actionMasked != 3) {
                if (actionMasked != 2) {
                    return;
                }
            } else {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                    return;
                }
                return;
            }
        } else {
            this.lastTouchY = motionEvent.getY();
            ViewParent parent2 = getParent();
            if (parent2 != null) {
                parent2.requestDisallowInterceptTouchEvent(true);
                return;
            }
            return;
        }
        // Measured from the DOWN position; e.g. 300 then 280 gives 20, an upward drag that checks
        // direction 1. Moves within touch slop change nothing.
        float y = this.lastTouchY - motionEvent.getY();
        if (Math.abs(y) < this.touchSlop) {
            return;
        }
        if (!(y > 0.0f)) {
            z = false;
        }
        // Keep the gesture only while this view can still scroll in the drag direction.
        ViewParent parent3 = getParent();
        if (parent3 != null) {
            parent3.requestDisallowInterceptTouchEvent(canScrollVertically(z ? 1 : -1));
        }
    }

    @Override // android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        handleScrollIntercept(motionEvent);
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        handleScrollIntercept(motionEvent);
        return super.onTouchEvent(motionEvent);
    }
}
