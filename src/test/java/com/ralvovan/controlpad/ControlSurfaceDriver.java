package com.ralvovan.controlpad;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.TrackpadView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: opens the control surface from the deck page's shortcut buttons and plays a user's
 * fingers on it, as MotionEvents dispatched to the activity's window (positions in window
 * coordinates), or to one view of it for gestures whose fingers the framework must split among
 * that view's children: Robolectric's MotionEvent.split drops the offsets the parents added.
 */
final class ControlSurfaceDriver {
    final MainActivity activity;
    /** Where the events go; null for the activity's window. */
    private final View root;
    /** The fingers on the screen: pointer id and window position. */
    private final List<float[]> fingers = new ArrayList<>();
    private long downTime;

    ControlSurfaceDriver(MainActivity activity) {
        this(activity, null);
    }

    ControlSurfaceDriver(MainActivity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    /** Swipes to the deck page and taps its "Open trackpad" or "Open gamepad" button; skips the first-run guide. */
    TrackpadView open(String shortcut) {
        activity.modesPager.setCurrentItem(3, false);
        StandInSession.idle(100);
        tap(find(activity.modesAdapter.pagesPanel, shortcut));
        StandInSession.idle(400);
        TrackpadView surface = activity.controlSurface;
        if (surface != null && surface.guideOverlay.getVisibility() == View.VISIBLE) {
            tap(find(surface.guideOverlay, "Skip"));
            StandInSession.idle(300);
        }
        return surface;
    }

    /** The view under root whose content description or text is label. */
    static View find(View root, String label) {
        View found = findOrNull(root, label);
        if (found == null) {
            throw new AssertionError("no view \"" + label + "\" under " + root);
        }
        return found;
    }

    static View findOrNull(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (label.contentEquals(String.valueOf(root.getContentDescription()))
                || (root instanceof TextView && label.contentEquals(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findOrNull(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window position of the point (fx, fy), given as fractions of view's size. */
    static float[] at(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + fx * view.getWidth(), location[1] + fy * view.getHeight()};
    }

    void tap(View view) {
        float[] point = at(view, 0.5f, 0.5f);
        down(point[0], point[1]);
        StandInSession.idle(30);
        up(0);
        StandInSession.idle(30);
    }

    /** Puts a finger down at the window point (x, y); returns its index among the fingers down. */
    int down(float x, float y) {
        int id = 0;
        while (idTaken(id)) {
            id++;
        }
        fingers.add(new float[]{id, x, y});
        int index = fingers.size() - 1;
        if (index == 0) {
            downTime = SystemClock.uptimeMillis();
            send(MotionEvent.ACTION_DOWN);
        } else {
            send(MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        }
        return index;
    }

    int down(float[] point) {
        return down(point[0], point[1]);
    }

    /** Moves every finger down by (dx, dy) in one MOVE event. */
    void moveAll(float dx, float dy) {
        for (float[] finger : fingers) {
            finger[1] += dx;
            finger[2] += dy;
        }
        send(MotionEvent.ACTION_MOVE);
    }

    /** Moves every finger by (dx, dy) in steps MOVE events, one frame (16 ms) apart. */
    void drag(float dx, float dy, int steps) {
        for (int step = 0; step < steps; step++) {
            moveAll(dx / steps, dy / steps);
            StandInSession.idle(16);
        }
    }

    /** Lifts the finger at index. */
    void up(int index) {
        if (fingers.size() == 1) {
            send(MotionEvent.ACTION_UP);
        } else {
            send(MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        }
        fingers.remove(index);
    }

    void upAll() {
        while (!fingers.isEmpty()) {
            up(fingers.size() - 1);
        }
    }

    private boolean idTaken(int id) {
        for (float[] finger : fingers) {
            if ((int) finger[0] == id) {
                return true;
            }
        }
        return false;
    }

    private void send(int action) {
        int[] origin = new int[2];
        if (root != null) {
            root.getLocationInWindow(origin);
        }
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) fingers.get(i)[0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers.get(i)[1] - origin[0];
            coords[i].y = fingers.get(i)[2] - origin[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        if (root != null) {
            root.dispatchTouchEvent(event);
        } else {
            activity.dispatchTouchEvent(event);
        }
        event.recycle();
    }
}
