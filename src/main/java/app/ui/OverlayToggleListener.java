package app.ui;

import android.view.View;

/**
 * Kind 0 toggles the controls panel, 1 closes it, and any other kind calls onDisconnect.
 */
public final class OverlayToggleListener implements View.OnClickListener {

    public final int kind;
    public final SecondScreenView overlay;

    public OverlayToggleListener(SecondScreenView overlay, int i) {
        this.kind = i;
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0: {
            SecondScreenView this$0 = overlay;
            // Toggle the controls panel and highlight the button while it is open.
            boolean open = this$0.controlsPanel.getVisibility() != 0;
            // 0 is View.VISIBLE, so both INVISIBLE and GONE count as closed, and a click opens the
            // panel.
            this$0.controlsPanel.setVisibility(open ? 0 : 8);
            // Alpha 0.96 marks the panel open and 0.72 closed; case 1 uses the same closed value.
            this$0.controlsDot.animate().alpha(open ? 0.96f : 0.72f).setDuration(140L).start();
            break;
        }
        case 1: {
            SecondScreenView this$0 = overlay;
            this$0.controlsPanel.setVisibility(8);
            this$0.controlsDot.animate().alpha(0.72f).setDuration(140L).start();
            break;
        }
        default: {
            SecondScreenView this$0 = overlay;
            this$0.onDisconnect.invoke();
        }
        }
    }
}
