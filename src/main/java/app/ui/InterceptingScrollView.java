/*
 * ScrollView for use inside another scrolling container: on each touch it decides whether its
 * parent may take the gesture. Both the intercept path and the touch path run the same check,
 * because once this view handles the gesture itself its events arrive in onTouchEvent instead of
 * onInterceptTouchEvent.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.ralvovan.controlpad.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InterceptingScrollView extends ScrollView {
    public float downY;
    public final int touchSlop;

    public InterceptingScrollView(MainActivity mainActivity) {
        super(mainActivity);
        // Platform touch slop in pixels; smaller movements do not count as a drag.
        this.touchSlop = ViewConfiguration.get(mainActivity).getScaledTouchSlop();
    }

    public final void handleScrollIntercept(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        boolean draggingUp = true;
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    return;
                }
            } else {
                ViewParent parent = getParent();
                if (parent != null) {
                    // The gesture has ended, so the parent may intercept again.
                    parent.requestDisallowInterceptTouchEvent(false);
                    return;
                }
                return;
            }
        } else {
            // A new gesture starts: remember where it began and keep the parent from taking it
            // until the direction is known.
            this.downY = motionEvent.getY();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
                return;
            }
            return;
        }
        float dragDelta = this.downY - motionEvent.getY();
        // Movement within the slop keeps the previous decision.
        if (Math.abs(dragDelta) < this.touchSlop) {
            return;
        }
        // A finger moving up gives a positive delta. Down at y=300 and now at y=250 gives 50,
        // which passes the slop and checks whether the content can still scroll down (direction
        // 1); when it cannot, the parent is allowed to intercept.
        if (!(dragDelta > 0.0f)) {
            draggingUp = false;
        }
        // Keep the gesture only while this view can still scroll in the drag direction.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(canScrollVertically(draggingUp ? 1 : -1));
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
