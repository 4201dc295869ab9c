/*
 * Turns raw touch gestures on a SurfaceView into pointer, scroll, drag and contact messages sent
 * through a DesktopClient. onPointerDown picks a mode from the finger count and desktop platform,
 * movement deltas collect in the pending fields, and flushPending sends them scaled by display
 * density and the saved speed setting. reset ends a gesture by flushing what is left, releasing
 * any drag and sending a final contact-up. The handler, long-press runnable and Choreographer
 * frame callback all work on the main thread's queues.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class TrackpadController {
    public boolean dragActive;
    public final SurfaceView surface;
    public final DesktopClient client;
    public String platform;
    /**
     * Read once from preferences, default true; later changes to the setting need a new
     * controller.
     */
    public final boolean naturalScrolling;
    /**
     * Saved speed setting clamped to 0..2, default 1.
     */
    public final int speedIndex;
    /**
     * Converts pixels to dp; 1/density when density is finite and positive, otherwise 1. At
     * density 2.75, 11 px becomes 4 dp.
     */
    public final float invScale;
    public final Handler handler;
    public final androidx.activity.OwnerRunnable longPressRunnable;
    public final FrameTask frameCallback;
    public final float touchSlop;
    public InputKind mode;
    public int maxPointers;
    public int pointerCount;
    public long gestureStartAt;
    public float startX;
    public float startY;
    public float lastX;
    public float lastY;
    public boolean moved;
    public boolean gestureFired;
    public boolean longPressPending;
    public float pendingDx;
    public float pendingDy;
    public float pendingScrollX;
    public float pendingScrollY;
    public long lastScrollNanos;
    public long lastMoveNanos;
    public float scrollAccumX;
    public float scrollAccumY;
    public boolean frameCallbackPosted;
    public long downTime;
    public boolean awaitingSinglePointer;

    public TrackpadController(SurfaceView surface, DesktopClient client, String platformLabel) {
        this.surface = surface;
        this.client = client;

        SharedPreferences settings = surface.getContext().getSharedPreferences("wingdeck-ui", Context.MODE_PRIVATE);
        float density = surface.getResources().getDisplayMetrics().density;
        // The abs check rules out infinity, and NaN fails both comparisons, so neither can reach
        // the division.
        invScale = Math.abs(density) <= Float.MAX_VALUE && density > 0.0f ? 1.0f / density : 1.0f;
        // Lower-cased once so the platform substring checks in onPointerDown need no case
        // handling.
        this.platform = platformLabel.toLowerCase(Locale.ROOT);
        naturalScrolling = settings.getBoolean("natural-scrolling-enabled", true);
        speedIndex = Math.min(Math.max(settings.getInt("trackpad-speed-index", 1), 0), 2);
        mode = InputKind.POINTER;
        handler = new Handler(Looper.getMainLooper());
        touchSlop = ViewConfiguration.get(surface.getContext()).getScaledTouchSlop();
        longPressRunnable = new androidx.activity.OwnerRunnable(11, this);
        frameCallback = new FrameTask(1, this);
    }

    /**
     * Averages the x of every pointer in the event; returns NaN when the event has no pointers.
     */
    public static float centroidX(MotionEvent e) {
        int count = e.getPointerCount();
        ArrayList<Float> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(e.getX(index));
        }
        double sum = 0.0;
        for (Float value : values) {
            sum += value;
        }
        return (float) (values.isEmpty() ? Double.NaN : sum / values.size());
    }

    public static float centroidY(MotionEvent e) {
        int count = e.getPointerCount();
        ArrayList<Float> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(e.getY(index));
        }
        double sum = 0.0;
        for (Float value : values) {
            sum += value;
        }
        return (float) (values.isEmpty() ? Double.NaN : sum / values.size());
    }

    public final void reset() {
        awaitingSinglePointer = false;
        handler.removeCallbacks(longPressRunnable);
        // Scroll totals are captured before being zeroed below, so only a scroll gesture reports
        // them in the final contact.
        float resetX = mode == InputKind.SCROLL ? scrollAccumX : 0.0f;
        float resetY = mode == InputKind.SCROLL ? scrollAccumY : 0.0f;
        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        frameCallbackPosted = false;
        // Flushes before lastMoveNanos and lastScrollNanos are zeroed, so the last movement still
        // uses a real elapsed time.
        flushPending(System.nanoTime());
        if (dragActive) {
            dragActive = false;
            client.sendLeftButton(false);
        }
        client.sendContact(false, 0, resetX * invScale, resetY * invScale);
        maxPointers = 0;
        pointerCount = 0;
        moved = false;
        gestureStartAt = 0L;
        lastMoveNanos = 0L;
        lastScrollNanos = 0L;
        scrollAccumX = 0.0f;
        scrollAccumY = 0.0f;
    }

    /**
     * Sends and clears the pending deltas. Speed index 0, 1 and 2 give multipliers 0.7, 1.0 and
     * 1.4; with density 2 and index 2, dx of 10 px is sent as 10 * 0.5 * 1.4 = 7.
     */
    public final void flushPending(long nowNanos) {
        float dx = pendingDx;
        float dy = pendingDy;
        float scrollX = pendingScrollX;
        float scrollY = pendingScrollY;
        pendingDx = 0.0f;
        pendingDy = 0.0f;
        pendingScrollX = 0.0f;
        pendingScrollY = 0.0f;

        float speed = speedIndex == 0 ? 0.7f : speedIndex == 2 ? 1.4f : 1.0f;
        if (dx != 0.0f || dy != 0.0f) {
            // Elapsed time is in seconds, clamped to 1/240..0.05; the first event assumes 1/60. A
            // 100ms gap is sent as 0.05 and a 2ms gap as about 0.0042.
            float elapsed = lastMoveNanos == 0L ? 0.016666668f : Math.min(Math.max((nowNanos - lastMoveNanos) / 1.0E9f, 0.004166667f), 0.05f);
            lastMoveNanos = nowNanos;
            client.sendMove(dx * invScale * speed, dy * invScale * speed, elapsed);
        }
        if (scrollX != 0.0f || scrollY != 0.0f) {
            float elapsed = lastScrollNanos == 0L ? 0.016666668f : Math.min(Math.max((nowNanos - lastScrollNanos) / 1.0E9f, 0.004166667f), 0.05f);
            lastScrollNanos = nowNanos;
            client.sendScroll(scrollX * invScale * speed, scrollY * invScale * speed, naturalScrolling, elapsed);
        }
    }

    /** GestureTouchListener's name for onPointerDown. */
    public final void beginGesture(float x, float y, int count) {
        onPointerDown(x, y, count);
    }

    /** GestureTouchListener's name for reset: ends the gesture on UP or CANCEL. */
    public final void finishGesture() {
        reset();
    }

    public final void onPointerDown(float sx, float sy, int count) {
        boolean mac = StringsKt.contains(platform, "mac", false);
        boolean windows = StringsKt.contains(platform, "windows", false) || StringsKt.contains(platform, "win32", false);
        // Three fingers drag only when the desktop platform name contains mac, windows or win32;
        // elsewhere three fingers scroll.
        boolean dragging = (mac || windows) && count == 3;
        // An active drag is released unless the new gesture is itself a three-finger drag, which
        // keeps the button held.
        if (!dragging && dragActive) {
            dragActive = false;
            client.sendLeftButton(false);
        }

        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        frameCallbackPosted = false;
        // Movement from the previous gesture is sent before its timing and start point are
        // overwritten.
        flushPending(System.nanoTime());

        pointerCount = count;
        startX = sx;
        startY = sy;
        lastX = sx;
        lastY = sy;
        gestureFired = false;
        pendingDx = 0.0f;
        pendingDy = 0.0f;

        pendingScrollX = pendingScrollY = scrollAccumX = scrollAccumY = 0.0f;
        lastScrollNanos = lastMoveNanos = gestureStartAt = 0L;

        // Four or more fingers become SYSTEM only on mac or windows; on other platforms they
        // scroll.
        mode = dragging ? InputKind.DRAG : (mac || windows) && count >= 4 ? InputKind.SYSTEM : count >= 2 ? InputKind.SCROLL : InputKind.POINTER;
        // The branches follow InputKind's declaration order, so reordering its constants changes
        // which contact message each mode sends.
        int kindOrdinal = mode.ordinal();
        if (kindOrdinal == 0) {
            client.sendContact(count > 0, count, 0.0f, 0.0f);
        } else if (kindOrdinal == 1) {
            gestureStartAt = System.nanoTime();
            client.sendContact(true, count, 0.0f, 0.0f);
        } else if (kindOrdinal == 2) {
            // Nothing to send for this mode.
        } else if (kindOrdinal == 3) {
            client.sendContact(false, 0, 0.0f, 0.0f);
        } else {
            throw new androidx.fragment.app.UnreachableBranchException(2);
        }
    }
}
