/*
 * Turns touches on a framed layout into remote desktop input, with the path picked by mode and,
 * for mode 0, by the view's usesTrackpadInput flag. Mode 0 either drives the view's
 * TrackpadController or sends raw touches, scaled to 0–1, to the SecondScreenDecoder, keeping only
 * the newest move until a frame callback runs. Any other mode drives a TrackpadView with the same
 * trackpad logic but without a long-press timer, and it also reports fling velocity on lift. On
 * both trackpad paths, DOWN and pointer-count changes rebase the gesture through beginGesture.
 * MOVE adds deltas to the target's pending fields and posts its frame callback once. UP and CANCEL
 * detect taps and then end the gesture.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Each instance serves one layout, and mode decides how that layout is cast on every touch, so a
 * layout that doesn't match its mode fails with ClassCastException on its first event.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    /**
     * Only 0 selects the second-screen handling; every other value falls to the default branch,
     * which treats layout as a TrackpadView.
     */
    public final int mode;
    public final FrameLayout layout;

    public GestureTouchListener(FrameLayout layout, int mode) {
        this.mode = mode;
        this.layout = layout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int mode = this.mode;
        FrameLayout layout = this.layout;
        switch (mode) {
            case 0:
                SecondScreenView secondScreenView = (SecondScreenView) layout;
                // This initial value is never used: on the trackpad path no message is built, and
                // on the raw path the action switch below assigns action or returns first.
                String action = "down";
                // With trackpad input on, the event is handled here and the method returns true at
                // the end of this block, so the raw-touch code below never runs for it.
                if (secondScreenView.usesTrackpadInput) {
                    TrackpadController trackpadController = secondScreenView.inputRouter;
                    View surface = trackpadController.surface;
                    DesktopClient desktopClient = trackpadController.client;
                    androidx.activity.OwnerRunnable runnable = trackpadController.longPressRunnable;
                    Handler handler = trackpadController.handler;
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // DOWN resets the per-gesture bookkeeping: the pointer peak restarts
                            // at 1, downTime is stamped for the tap time limit, and the moved and
                            // awaitingSinglePointer flags are cleared before the gesture is
                            // rebased on the touch point.
                            trackpadController.maxPointers = 1;
                            trackpadController.lastX = motionEvent.getX();
                            trackpadController.lastY = motionEvent.getY();
                            trackpadController.downTime = SystemClock.elapsedRealtime();
                            trackpadController.moved = false;
                            trackpadController.awaitingSinglePointer = false;
                            trackpadController.beginGesture(motionEvent.getX(), motionEvent.getY(), 1);
                            // This flag tracks whether the long-press runnable is still queued, so
                            // the slop check in MOVE removes it only once.
                            trackpadController.longPressPending = true;
                            // This posted runnable is removed once the centroid leaves
                            // touchSlop of the start point, or when a second finger lands.
                            handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout());
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A click needs an UP, never a CANCEL, at most two fingers down at any
                            // time, no step above the jitter threshold and less than 280 ms since
                            // DOWN. For example, two fingers lifted after 150 ms without moving
                            // send sendClick(true), and one finger sends sendClick(false).
                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && trackpadController.maxPointers <= 2 && !trackpadController.moved && SystemClock.elapsedRealtime() - trackpadController.downTime < 280) {
                                surface.performHapticFeedback(3);
                                desktopClient.sendClick(trackpadController.maxPointers >= 2);
                            }
                            // finishGesture runs for both UP and CANCEL, and only after any click
                            // has been sent.
                            trackpadController.finishGesture();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int pointerCount = motionEvent.getPointerCount();
                            // The centroid of all pointers is used, so the motion is the same
                            // whether one or several fingers move. dx/dy is the step since the
                            // last handled event, and dxFromStart/dyFromStart is the offset from
                            // the gesture origin.
                            float centerX = TrackpadController.centroidX(motionEvent);
                            float centerY = TrackpadController.centroidY(motionEvent);
                            float dx = centerX - trackpadController.lastX;
                            float dy = centerY - trackpadController.lastY;
                            float dxFromStart = centerX - trackpadController.startX;
                            float dyFromStart = centerY - trackpadController.startY;
                            // Squared distances avoid a square root. For example, with a touchSlop
                            // of 16 the long press is dropped once the centroid is more than 16 px
                            // from the origin, which is a squared distance above 256.
                            if (trackpadController.longPressPending && (dyFromStart * dyFromStart) + (dxFromStart * dxFromStart) > trackpadController.touchSlop * trackpadController.touchSlop) {
                                trackpadController.longPressPending = false;
                                handler.removeCallbacks(runnable);
                            }
                            // This follows the pointer-up case that leaves a scroll with one
                            // finger: the first single-finger move rebases instead of applying the
                            // jump from the old two-finger centroid. The break also skips the mode
                            // branch, the lastX/lastY update and the frame callback.
                            if (trackpadController.awaitingSinglePointer && pointerCount == 1) {
                                trackpadController.awaitingSinglePointer = false;
                                trackpadController.beginGesture(centerX, centerY, 1);
                                break;
                            }
                            // A pointer count that differs from the one the gesture began with is
                            // rebased instead of treated as motion, because the centroid jumps
                            // when a finger joins or leaves.
                            if (pointerCount != trackpadController.pointerCount) {
                                trackpadController.beginGesture(centerX, centerY, pointerCount);
                                break;
                            }
                            // This squared threshold of 0.45 means a single step longer than about
                            // 0.67 px marks the gesture as moved, which rules out a click on
                            // release.
                            if ((dy * dy) + (dx * dx) > 0.45f) {
                                trackpadController.moved = true;
                            }
                            // The branch follows the mode's ordinal. Branches 0 to 2 only add to
                            // pending fields for the frame callback to read, while branch 3 sends
                            // its keys or gestures at once.
                            switch (trackpadController.mode.ordinal()) {
                                case 0:
                                    trackpadController.pendingDx += dx;
                                    trackpadController.pendingDy += dy;
                                    break;
                                case 1: {
                                    long now = System.nanoTime();
                                    long lastNanos = trackpadController.lastScrollNanos;
                                    // The step's duration is the time since the previous scroll
                                    // move, clamped to 1/240–1/20 s, and the first move assumes
                                    // 1/60 s. frameScale scales the step to one 60 Hz frame: a
                                    // step taken 1/120 s after the last one gives frameScale 2.
                                    float frameSeconds = lastNanos == 0 ? 0.016666668f : RangesKt.coerceIn((now - lastNanos) / 1.0E9f, 0.004166667f, 0.05f);
                                    trackpadController.lastScrollNanos = now;
                                    float frameScale = 1.0f / (frameSeconds * 60.0f);
                                    // This is exponential smoothing: the velocity moves 58% toward
                                    // each new sample. Starting from 0 with 10 px steps at 60 Hz
                                    // it goes 5.8, then 8.236. The raw, unsmoothed steps are also
                                    // summed into pendingScroll.
                                    trackpadController.scrollAccumX += ((dx * frameScale) - trackpadController.scrollAccumX) * 0.58f;
                                    trackpadController.scrollAccumY += ((frameScale * dy) - trackpadController.scrollAccumY) * 0.58f;
                                    trackpadController.pendingScrollX += dx;
                                    trackpadController.pendingScrollY += dy;
                                    break;
                                }
                                case 2: {
                                    // Nothing is added until the centroid is at least 2.5 px from
                                    // the origin (squared 6.25). On crossing, the left button is
                                    // pressed once and the whole offset from the origin is added,
                                    // so no motion is lost. After that, per-step deltas are added.
                                    // The inner !dragging test is always true at that point.
                                    boolean dragging = trackpadController.dragActive;
                                    if (!dragging) {
                                        float dragX = centerX - trackpadController.startX;
                                        float dragY = centerY - trackpadController.startY;
                                        if ((dragY * dragY) + (dragX * dragX) >= 6.25f) {
                                            if (!dragging) {
                                                trackpadController.dragActive = true;
                                                desktopClient.sendLeftButton(true);
                                                trackpadController.surface.performHapticFeedback(3);
                                            }
                                            trackpadController.pendingDx += dragX;
                                            trackpadController.pendingDy += dragY;
                                        }
                                    } else {
                                        trackpadController.pendingDx += dx;
                                        trackpadController.pendingDy += dy;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Once gestureFired is set, later moves in this branch send
                                    // nothing. A swipe that matches no mapping leaves the flag
                                    // clear, so a later move in the same gesture can still fire.
                                    if (!trackpadController.gestureFired) {
                                        float swipeX = centerX - trackpadController.startX;
                                        float swipeY = centerY - trackpadController.startY;
                                        // The swipe counts as horizontal only when |x| is more
                                        // than 5% larger than |y|, and distance is then measured
                                        // along the dominant axis alone.
                                        boolean horizontal = Math.abs(swipeX) > Math.abs(swipeY) * 1.05f;
                                        float distance = horizontal ? Math.abs(swipeX) : Math.abs(swipeY);
                                        float viewWidth = (float) surface.getWidth();
                                        // The trigger distance is 5.5% of the surface width,
                                        // clamped between 28 dp and 54 dp. If 28 dp is 56 px, a
                                        // 1000 px wide surface gives 55 px, which is raised to 56
                                        // px.
                                        float threshold = Math.min(Math.max(viewWidth * 0.055f, UiStyle.dpToPx(surface.getContext(), 28)), UiStyle.dpToPx(surface.getContext(), 54));
                                        if (!(distance < threshold)) {
                                            // The platform tests are case-sensitive substring
                                            // matches, and either "windows" or "win32" counts.
                                            // Fewer than four pointers, or any other platform,
                                            // send nothing.
                                            boolean isMac = StringsKt.contains(trackpadController.platform, "mac", false);
                                            boolean isWindows = StringsKt.contains(trackpadController.platform, "windows", false) | StringsKt.contains(trackpadController.platform, "win32", false);
                                            // With four or more fingers on a "mac" platform, a
                                            // horizontal swipe sends space_left or space_right by
                                            // its sign. A vertical one sends ctrl+up for a
                                            // negative y, meaning upward, and ctrl+down otherwise.
                                            if (isMac && pointerCount >= 4 && horizontal) {
                                                trackpadController.gestureFired = true;
                                                trackpadController.moved = true;
                                                desktopClient.sendSystemGesture(swipeX < 0.0f ? "space_left" : "space_right");
                                                surface.performHapticFeedback(0);
                                            } else {
                                                Pair shortcut;
                                                if (isMac && pointerCount >= 4) {
                                                    shortcut = swipeY < 0.0f ? new Pair("up", CollectionsKt.listOf("ctrl")) : new Pair("down", CollectionsKt.listOf("ctrl"));
                                                } else if (isWindows && pointerCount >= 4 && horizontal) {
                                                    // On "windows" or "win32" with four or more fingers,
                                                    // a leftward swipe sends alt+tab and a rightward one
                                                    // alt+shift+tab. A vertical swipe sends meta+tab for
                                                    // upward and meta+d for downward.
                                                    shortcut = swipeX < 0.0f ? new Pair("tab", CollectionsKt.listOf("alt")) : new Pair("tab", CollectionsKt.listOf(new String[]{"alt", "shift"}));
                                                } else if (isWindows && pointerCount >= 4) {
                                                    shortcut = swipeY < 0.0f ? new Pair("tab", CollectionsKt.listOf("meta")) : new Pair("d", CollectionsKt.listOf("meta"));
                                                } else {
                                                    shortcut = null;
                                                }
                                                if (shortcut != null) {
                                                    trackpadController.gestureFired = true;
                                                    trackpadController.moved = true;
                                                    desktopClient.sendKeyboardEvent((String) shortcut.getFirst(), (List) shortcut.getSecond());
                                                    surface.performHapticFeedback(0);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    // Reached only if the mode has an ordinal outside 0–3.
                                    throw new androidx.fragment.app.UnreachableBranchException(2);
                            }
                            // The rebasing breaks above skip these lines, so lastX/lastY advance
                            // only on moves that reached the mode branch.
                            trackpadController.lastX = centerX;
                            trackpadController.lastY = centerY;
                            // frameCallbackPosted prevents a second frame callback while one is
                            // still pending.
                            if (!trackpadController.frameCallbackPosted) {
                                trackpadController.frameCallbackPosted = true;
                                Choreographer.getInstance().postFrameCallback(trackpadController.frameCallback);
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // A second finger always cancels the long press. maxPointers keeps the
                            // peak count, so a two-finger tap still counts as two when one finger
                            // lifts before the other.
                            trackpadController.longPressPending = false;
                            handler.removeCallbacks(runnable);
                            trackpadController.maxPointers = Math.max(trackpadController.maxPointers, motionEvent.getPointerCount());
                            trackpadController.awaitingSinglePointer = false;
                            int newPointerCount = motionEvent.getPointerCount();
                            trackpadController.beginGesture(TrackpadController.centroidX(motionEvent), TrackpadController.centroidY(motionEvent), newPointerCount);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Re-center on the pointers that stay down after one is lifted.
                            int remainingPointers = motionEvent.getPointerCount() - 1;
                            int actionIndex = motionEvent.getActionIndex();
                            // During POINTER_UP, getPointerCount still includes the finger that is
                            // lifting, so its action index is left out. For example, if index 1 of
                            // three lifts, the centroid is the mean of indices 0 and 2.
                            IntRange pointerRange = RangesKt.until(0, motionEvent.getPointerCount());
                            ArrayList remainingIndices = new ArrayList();
                            Iterator it = pointerRange.iterator();
                            while (true) {
                                IntProgressionIterator rangeIterator = (IntProgressionIterator) it;
                                if (!rangeIterator.hasNext()) {
                                    break;
                                }
                                Object next = rangeIterator.next();
                                if (((Number) next).intValue() != actionIndex) {
                                    remainingIndices.add(next);
                                }
                            }
                            Pair remainingCenter;
                            // If no other index remains, the fallback uses the position of pointer
                            // 0.
                            if (remainingIndices.isEmpty()) {
                                remainingCenter = new Pair(Float.valueOf(motionEvent.getX()), Float.valueOf(motionEvent.getY()));
                            } else {
                                ArrayList xs = new ArrayList(CollectionsKt.collectionSizeOrDefault(remainingIndices, 10));
                                int size = remainingIndices.size();
                                for (int index = 0; index < size; index++) {
                                    xs.add(Float.valueOf(motionEvent.getX(((Number) remainingIndices.get(index)).intValue())));
                                }
                                Float meanX = (float) CollectionsKt.averageOfFloat(xs);
                                ArrayList ys = new ArrayList(CollectionsKt.collectionSizeOrDefault(remainingIndices, 10));
                                for (int index = 0; index < size; index++) {
                                    ys.add(Float.valueOf(motionEvent.getY(((Number) remainingIndices.get(index)).intValue())));
                                }
                                Float meanY = (float) CollectionsKt.averageOfFloat(ys);
                                remainingCenter = new Pair(meanX, meanY);
                            }
                            InputKind currentKind = trackpadController.mode;
                            float liftY = ((Number) remainingCenter.getSecond()).floatValue();
                            float liftX = ((Number) remainingCenter.getFirst()).floatValue();
                            // When a scroll drops to exactly one finger, the gesture is not
                            // rebased. Instead awaitingSinglePointer is set and lastX/lastY move
                            // to the remaining finger, so the next single-finger move rebases.
                            // Every other case rebases with the remaining count.
                            if (currentKind != InputKind.SCROLL || remainingPointers != 1) {
                                trackpadController.beginGesture(liftX, liftY, remainingPointers);
                            } else {
                                trackpadController.awaitingSinglePointer = true;
                                trackpadController.lastX = liftX;
                                trackpadController.lastY = liftY;
                            }
                            break;
                    }
                    return true;
                }
                SecondScreenDecoder secondScreenDecoder = secondScreenView.surfaceCallback;
                int width = secondScreenView.surfaceView.getWidth();
                int height = secondScreenView.surfaceView.getHeight();
                // Raw positions are divided by the surface size, so a zero-size surface returns
                // false before any division.
                if (width <= 0 || height <= 0) {
                    return false;
                }
                // POINTER_DOWN and POINTER_UP share the "down" and "up" labels with the primary
                // finger, and every message lists all pointers in the event. OUTSIDE and unlisted
                // actions are not consumed.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        action = "down";
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        action = "up";
                        break;
                    case MotionEvent.ACTION_MOVE:
                        action = "move";
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        action = "cancel";
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    default:
                        return false;
                }
                ArrayList points = new ArrayList();
                for (int pointerIndex = 0; pointerIndex < motionEvent.getPointerCount(); pointerIndex++) {
                    // Each point gets fractional coordinates: x 540 on a 1080 px wide surface
                    // becomes 0.5.
                    points.add(new NormalizedTouchPoint(motionEvent.getPointerId(pointerIndex), motionEvent.getX(pointerIndex) / width, motionEvent.getY(pointerIndex) / height, Float.valueOf(motionEvent.getPressure(pointerIndex))));
                }
                // Wall-clock milliseconds are multiplied by 1000, so the timestamp is in
                // microseconds.
                TouchInputMessage message = new TouchInputMessage(action, points, System.currentTimeMillis() * 1000);
                // Moves are coalesced: each one replaces pendingMove, and the frame callback is
                // posted only while frameCallbackPosted is clear.
                if (action.equals("move")) {
                    secondScreenDecoder.pendingMove = message;
                    if (!secondScreenDecoder.frameCallbackPosted) {
                        secondScreenDecoder.frameCallbackPosted = true;
                        Choreographer.getInstance().postFrameCallback(secondScreenDecoder.frameCallback);
                    }
                    return true;
                }
                // A cancel drops the buffered move. A down or up first sends any buffered move, so
                // the remote sees the last position before the state change.
                if (action.equals("cancel")) {
                    secondScreenDecoder.pendingMove = null;
                } else {
                    TouchInputMessage pendingMessage = secondScreenDecoder.pendingMove;
                    if (pendingMessage != null) {
                        secondScreenDecoder.pendingMove = null;
                        secondScreenDecoder.touchSender.invoke(pendingMessage);
                    }
                }
                secondScreenDecoder.touchSender.invoke(message);
                return true;
            default:
                // The same trackpad logic as the controller path, with a different target object.
                // It has no long-press timer, compares against activePointers, and ends each
                // contact with a fling velocity.
                TrackpadView trackpadView = (TrackpadView) layout;
                DesktopClient desktopClient = trackpadView.client;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        trackpadView.maxPointers = 1;
                        trackpadView.lastX = motionEvent.getX();
                        trackpadView.lastY = motionEvent.getY();
                        trackpadView.downTime = SystemClock.elapsedRealtime();
                        trackpadView.moved = false;
                        trackpadView.awaitingSinglePointer = false;
                        trackpadView.beginGesture(motionEvent.getX(), motionEvent.getY(), 1);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        PointerEventType scrollType = PointerEventType.SCROLL;
                        // Fling velocity is carried only when a finger lifts in scroll mode, and
                        // it is the smoothed per-frame velocity from the scroll branch. A CANCEL,
                        // or any other mode, ends the contact with zero velocity.
                        float flingX = (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && trackpadView.mode == scrollType) ? trackpadView.scrollVelocityX : 0.0f;
                        float flingY = (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && trackpadView.mode == scrollType) ? trackpadView.scrollVelocityY : 0.0f;
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && trackpadView.maxPointers <= 2 && !trackpadView.moved && SystemClock.elapsedRealtime() - trackpadView.downTime < 280) {
                            trackpadView.performHapticFeedback(3);
                            desktopClient.sendClick(trackpadView.maxPointers >= 2);
                        }
                        // Order matters: any click first, then the drag is ended, then tracking is
                        // reset, then the contact end is sent scaled by unitScale. Only after that
                        // are the counters and timestamps zeroed. With lastScrollNanos at 0, the
                        // next scroll's first step again assumes 1/60 s.
                        trackpadView.stopDragging();
                        trackpadView.resetTracking();
                        desktopClient.sendContact(false, 0, flingX * trackpadView.unitScale, flingY * trackpadView.unitScale);
                        trackpadView.activePointers = 0;
                        trackpadView.maxPointers = 0;
                        trackpadView.awaitingSinglePointer = false;
                        trackpadView.scrollVelocityX = 0.0f;
                        trackpadView.scrollVelocityY = 0.0f;
                        trackpadView.lastScrollNanos = 0L;
                        trackpadView.lastMoveNanos = 0L;
                        trackpadView.gestureStartNanos = 0L;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int pointerCount = motionEvent.getPointerCount();
                        float centerX = TrackpadView.centroidX(motionEvent);
                        float centerY = TrackpadView.centroidY(motionEvent);
                        float dx = centerX - trackpadView.lastX;
                        float dy = centerY - trackpadView.lastY;
                        if (trackpadView.awaitingSinglePointer && pointerCount == 1) {
                            trackpadView.awaitingSinglePointer = false;
                            trackpadView.beginGesture(centerX, centerY, 1);
                            break;
                        }
                        // The count is compared against activePointers here, where the controller
                        // path uses its pointerCount field.
                        if (pointerCount != trackpadView.activePointers) {
                            trackpadView.beginGesture(centerX, centerY, pointerCount);
                            break;
                        }
                        if ((dy * dy) + (dx * dx) > 0.45f) {
                            trackpadView.moved = true;
                        }
                        switch (trackpadView.mode.ordinal()) {
                            case 0:
                                trackpadView.pendingDx += dx;
                                trackpadView.pendingDy += dy;
                                break;
                            case 1: {
                                long now = System.nanoTime();
                                long lastNanos = trackpadView.lastScrollNanos;
                                float frameSeconds = lastNanos == 0 ? 0.016666668f : RangesKt.coerceIn((now - lastNanos) / 1.0E9f, 0.004166667f, 0.05f);
                                trackpadView.lastScrollNanos = now;
                                float frameScale = 1.0f / (frameSeconds * 60.0f);
                                trackpadView.scrollVelocityX += ((dx * frameScale) - trackpadView.scrollVelocityX) * 0.58f;
                                trackpadView.scrollVelocityY += ((dy * frameScale) - trackpadView.scrollVelocityY) * 0.58f;
                                trackpadView.pendingScrollX += dx;
                                trackpadView.pendingScrollY += dy;
                                break;
                            }
                            case 2: {
                                // pointerCaptured plays the role that dragActive plays on the
                                // controller path: it is set once when the 2.5 px threshold is
                                // crossed, together with the left-button press.
                                boolean dragging = trackpadView.pointerCaptured;
                                if (!dragging) {
                                    float dragX = centerX - trackpadView.startX;
                                    float dragY = centerY - trackpadView.startY;
                                    if ((dragY * dragY) + (dragX * dragX) >= 6.25f) {
                                        if (!dragging) {
                                            trackpadView.pointerCaptured = true;
                                            desktopClient.sendLeftButton(true);
                                            trackpadView.performHapticFeedback(3);
                                        }
                                        trackpadView.pendingDx += dragX;
                                        trackpadView.pendingDy += dragY;
                                    }
                                } else {
                                    trackpadView.pendingDx += dx;
                                    trackpadView.pendingDy += dy;
                                }
                                break;
                            }
                            case 3: {
                                if (!trackpadView.gestureFired) {
                                    float swipeX = centerX - trackpadView.startX;
                                    float swipeY = centerY - trackpadView.startY;
                                    boolean horizontal = Math.abs(swipeX) > Math.abs(swipeY) * 1.05f;
                                    float distance = horizontal ? Math.abs(swipeX) : Math.abs(swipeY);
                                    float viewWidth = trackpadView.trackpadSurface.getWidth();
                                    if (!(distance < Math.min(Math.max(viewWidth * 0.055f, UiStyle.viewDpToPx(trackpadView, 28)), UiStyle.viewDpToPx(trackpadView, 54)))) {
                                        boolean isMac = StringsKt.contains(trackpadView.platform, "mac", false);
                                        boolean isWindows = StringsKt.contains(trackpadView.platform, "windows", false) | StringsKt.contains(trackpadView.platform, "win32", false);
                                        if (isMac && pointerCount >= 4 && horizontal) {
                                            trackpadView.gestureFired = true;
                                            trackpadView.moved = true;
                                            desktopClient.sendSystemGesture(swipeX < 0.0f ? "space_left" : "space_right");
                                            trackpadView.performHapticFeedback(0);
                                        } else {
                                            Pair shortcut;
                                            if (isMac && pointerCount >= 4) {
                                                shortcut = swipeY < 0.0f ? new Pair("up", CollectionsKt.listOf("ctrl")) : new Pair("down", CollectionsKt.listOf("ctrl"));
                                            } else if (isWindows && pointerCount >= 4 && horizontal) {
                                                shortcut = swipeX < 0.0f ? new Pair("tab", CollectionsKt.listOf("alt")) : new Pair("tab", CollectionsKt.listOf(new String[]{"alt", "shift"}));
                                            } else if (isWindows && pointerCount >= 4) {
                                                shortcut = swipeY < 0.0f ? new Pair("tab", CollectionsKt.listOf("meta")) : new Pair("d", CollectionsKt.listOf("meta"));
                                            } else {
                                                shortcut = null;
                                            }
                                            if (shortcut != null) {
                                                trackpadView.gestureFired = true;
                                                trackpadView.moved = true;
                                                desktopClient.sendKeyboardEvent((String) shortcut.getFirst(), (List) shortcut.getSecond());
                                                trackpadView.performHapticFeedback(0);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                throw new androidx.fragment.app.UnreachableBranchException(2);
                        }
                        trackpadView.lastX = centerX;
                        trackpadView.lastY = centerY;
                        // Returning early while a callback is pending gives the same result as the
                        // controller path, since the method returns true after the switch anyway.
                        if (trackpadView.frameCallbackPosted) {
                            return true;
                        }
                        trackpadView.frameCallbackPosted = true;
                        Choreographer.getInstance().postFrameCallback(trackpadView.frameCallback);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // There is no long press to cancel on this path, and a new finger only
                        // updates the peak count and rebases.
                        trackpadView.maxPointers = Math.max(trackpadView.maxPointers, motionEvent.getPointerCount());
                        trackpadView.awaitingSinglePointer = false;
                        int newPointerCount = motionEvent.getPointerCount();
                        trackpadView.beginGesture(TrackpadView.centroidX(motionEvent), TrackpadView.centroidY(motionEvent), newPointerCount);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        int remainingPointers = motionEvent.getPointerCount() - 1;
                        int actionIndex = motionEvent.getActionIndex();
                        // Same rule as the controller's pointer-up case. The centroid of the
                        // fingers that stay down comes from averagePositionExcluding, with the
                        // lifting index left out.
                        if (!(trackpadView.mode == PointerEventType.SCROLL && remainingPointers == 1)) {
                            Pair remainingCenter = TrackpadView.averagePositionExcluding(motionEvent, actionIndex);
                            trackpadView.beginGesture(((Number) remainingCenter.getFirst()).floatValue(), ((Number) remainingCenter.getSecond()).floatValue(), remainingPointers);
                        } else {
                            trackpadView.awaitingSinglePointer = true;
                            Pair remainingCenter = TrackpadView.averagePositionExcluding(motionEvent, actionIndex);
                            trackpadView.lastX = ((Number) remainingCenter.getFirst()).floatValue();
                            trackpadView.lastY = ((Number) remainingCenter.getSecond()).floatValue();
                        }
                        break;
                }
                return true;
        }
    }
}
