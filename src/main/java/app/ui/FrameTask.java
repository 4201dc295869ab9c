/*
 * Choreographer frame callback whose integer kind picks the target type and action. Kind 0 sends a
 * second-screen decoder's pending touch move, and kind 1 flushes a trackpad controller and posts
 * another frame callback while movement remains. Any other kind flushes a trackpad view's motion.
 */
package app.ui;

import android.view.Choreographer;

public final class FrameTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (this.kind) {
            case 0: {
                SecondScreenDecoder decoder = (SecondScreenDecoder) this.target;
                // The posted flag is cleared first so later moves can post a new callback; the
                // stored move is taken and cleared before sending, so it goes out at most once.
                decoder.frameCallbackPosted = false;
                TouchInputMessage pending = decoder.pendingMove;
                if (pending != null) {
                    decoder.pendingMove = null;
                    decoder.touchSender.invoke(pending);
                    return;
                }
                return;
            }
            case 1: {
                TrackpadController controller = (TrackpadController) this.target;
                controller.frameCallbackPosted = false;
                controller.flushPending(frameTimeNanos);
                // Leftover motion or scroll after the flush asks for another frame, and the flag
                // guard keeps only one callback queued.
                if (controller.pendingDx != 0.0f || controller.pendingDy != 0.0f || controller.pendingScrollX != 0.0f || controller.pendingScrollY != 0.0f) {
                    if (!controller.frameCallbackPosted) {
                        controller.frameCallbackPosted = true;
                        android.view.Choreographer.getInstance().postFrameCallback(controller.frameCallback);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                TrackpadView view = (TrackpadView) this.target;
                TrackpadView.flushMotion(view, frameTimeNanos);
                return;
            }
        }
    }
}
