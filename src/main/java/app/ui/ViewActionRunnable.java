/*
 * Posted layout and UI tasks for the trackpad view, chosen by kind. Kind 0 shows a long toast
 * saying the trackpad is unavailable and runs the close action. Kind 2 hides the guide overlay.
 * The other kinds recompute the layout at the view's current size, and kind 1 also requests a
 * layout pass.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

public final class ViewActionRunnable implements Runnable {
    public final int kind;
    public final TrackpadView target;

    public ViewActionRunnable(TrackpadView trackpadView, int kind) {
        this.kind = kind;
        this.target = trackpadView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TrackpadView trackpadView = this.target;
                Toast.makeText(trackpadView.getContext(), "Trackpad unavailable on this device", Toast.LENGTH_LONG).show();
                trackpadView.onCloseAction.invoke();
                break;
            case 1:
                TrackpadView trackpadView2 = this.target;
                trackpadView2.safeLayout(trackpadView2.getWidth(), trackpadView2.getHeight());
                trackpadView2.requestLayout();
                break;
            case 2:
                TrackpadView trackpadView3 = this.target;
                // Alpha goes back to 1 so the overlay is fully opaque when it is shown again.
                trackpadView3.guideOverlay.setVisibility(View.GONE);
                trackpadView3.guideOverlay.setAlpha(1.0f);
                break;
            case 3:
                TrackpadView trackpadView4 = this.target;
                // Kinds 3 and 4 only recompute positions and request no layout pass.
                trackpadView4.safeLayout(trackpadView4.getWidth(), trackpadView4.getHeight());
                break;
            case 4:
                TrackpadView trackpadView5 = this.target;
                trackpadView5.safeLayout(trackpadView5.getWidth(), trackpadView5.getHeight());
                break;
            default:
                // The last kind also refreshes the numpad when present, then posts kind 1 for the
                // next animation frame, so the layout is computed again on the following frame.
                TrackpadView trackpadView6 = this.target;
                trackpadView6.safeLayout(trackpadView6.getWidth(), trackpadView6.getHeight());
                View view = trackpadView6.numpadView;
                if (view != null) {
                    view.requestLayout();
                }
                View view2 = trackpadView6.numpadView;
                if (view2 != null) {
                    view2.invalidate();
                }
                trackpadView6.postOnAnimation(new ViewActionRunnable(trackpadView6, 1));
                break;
        }
    }
}
