/*
 * Routes a click on one of the trackpad screen's controls to the shared TrackpadView, with kind
 * choosing the action. Kind 0 runs the switch-computer action and kind 1 toggles the keyboard.
 * Kind 2 ends pointer input and reopens the guide overlay at its first page. Kinds 3 and 4 close
 * the guide and step it back, and any other kind steps it forward. The guide branches share the
 * trackpad's guideIndex and redraw through refreshGuide after each change.
 */
package app.ui;

import android.view.View;
import kotlin.collections.CollectionsKt;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 4 have their own branches, and any other value
     * acts as the guide's "next" button.
     */
    public final int kind;
    public final TrackpadView trackpad;

    public ControlClickListener(TrackpadView trackpad, int kind) {
        this.kind = kind;
        this.trackpad = trackpad;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                this.trackpad.onSwitchComputerAction.invoke();
                break;
            }
            case 1: {
                this.trackpad.keyboardToggle.toggle();
                break;
            }
            case 2: {
                TrackpadView trackpad = this.trackpad;
                View guide = trackpad.guideOverlay;
                // Queued motion is flushed and pointer capture ended before the pointer count is
                // reset below, so the guide opens with no touch still counted as active.
                trackpad.flushPendingMotion();
                trackpad.endPointerCapture();
                // The contact call is sent only while activePointers is positive, and activePointers
                // is then zeroed.
                if (trackpad.activePointers > 0) {
                    trackpad.client.sendContact(false, 0, 0.0f, 0.0f);
                }
                trackpad.activePointers = 0;
                // Each time the guide is opened it restarts at its first page, whatever page was
                // shown last.
                trackpad.guideIndex = 0;
                trackpad.refreshGuide();
                // Cancelling a running property animation first stops it from changing the alpha
                // that is set to fully opaque on the next line.
                guide.animate().cancel();
                guide.setAlpha(1.0f);
                guide.setVisibility(View.VISIBLE);
                guide.bringToFront();
                break;
            }
            case 3: {
                this.trackpad.dismissGuide();
                break;
            }
            case 4: {
                TrackpadView trackpad = this.trackpad;
                // Clamped at 0, so pressing back on the first page only redraws it.
                trackpad.guideIndex = Math.max(0, trackpad.guideIndex - 1);
                trackpad.refreshGuide();
                break;
            }
            default: {
                TrackpadView trackpad = this.trackpad;
                // Once guideIndex reaches the last index of getTrackpadPages(), "next" dismisses the guide
                // instead of advancing.
                if (trackpad.guideIndex >= CollectionsKt.getLastIndex(trackpad.getTrackpadPages())) {
                    trackpad.dismissGuide();
                    break;
                }
                ++trackpad.guideIndex;
                trackpad.refreshGuide();
                break;
            }
        }
    }
}
