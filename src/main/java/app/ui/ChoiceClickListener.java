package app.ui;

import android.content.DialogInterface;

import java.util.List;
import java.util.Objects;

/**
 * Single-choice listeners of the camera panel's dialogs; kind picks the list. Kind 1 is the lens
 * chooser of ActionClickListener: a lens other than the current one becomes the camera's lens, and
 * the camera restarts on it with the light off (like a lens change the desktop asks for). The
 * dialog closes either way.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final List items;
    public final CameraPanel panel;
    public final int kind;

    public ChoiceClickListener(List items, CameraPanel panel, int kind) {
        this.items = items;
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 1: {
                CameraLens lens = (CameraLens) this.items.get(which);
                CameraPanel panel = this.panel;
                if (!Objects.equals(lens.id, panel.lensId)) {
                    panel.lensId = lens.id;
                    panel.torchEnabled = false;
                    panel.startCamera();
                }
                dialogInterface.dismiss();
                return;
            }
            default:
                throw new IllegalStateException("ChoiceClickListener: unknown kind " + this.kind);
        }
    }
}
