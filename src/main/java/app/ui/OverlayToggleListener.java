/*
 * Click handler for the second-screen overlay. Two kinds open or close the controls panel and fade
 * the dot to match. Any other kind hands off to the view's onDisconnect callback.
 */
package app.ui;

import android.view.View;

public final class OverlayToggleListener implements View.OnClickListener {

    public final int kind;
    public final SecondScreenView overlay;

    public OverlayToggleListener(SecondScreenView overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0: {
            SecondScreenView screen = overlay;
            // Toggle the controls panel and highlight the button while it is open.
            boolean open = screen.controlsPanel.getVisibility() != View.VISIBLE;
            screen.controlsPanel.setVisibility(open ? View.VISIBLE : View.GONE);
            screen.controlsDot.animate().alpha(open ? 0.96f : 0.72f).setDuration(140L).start();
            break;
        }
        case 1: {
            SecondScreenView screen = overlay;
            // Closing uses the same GONE state and 0.72 alpha as the closed side of the toggle, so
            // either button leaves the panel and dot consistent.
            screen.controlsPanel.setVisibility(View.GONE);
            screen.controlsDot.animate().alpha(0.72f).setDuration(140L).start();
            break;
        }
        default: {
            SecondScreenView screen = overlay;
            screen.onDisconnect.invoke();
        }
        }
    }
}
