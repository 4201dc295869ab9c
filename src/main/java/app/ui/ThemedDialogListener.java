/*
 * Restyles an AlertDialog once it is shown, when its window and buttons exist. The window gets a
 * dark rounded background with a faint white outline from the camera panel, and the positive and
 * negative buttons get mixed-case, pale red text.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.TextView;

public final class ThemedDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final CameraPanel owner;

    public ThemedDialogListener(AlertDialog alertDialog, CameraPanel cameraPanel) {
        this.dialog = alertDialog;
        this.owner = cameraPanel;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        Window window = this.dialog.getWindow();
        AlertDialog alertDialog = this.dialog;
        CameraPanel cameraPanel = this.owner;
        // Without a window, only the buttons are restyled.
        if (window != null) {
            GradientDrawable background = cameraPanel.createRoundedBackground(Color.rgb(22, 28, 36), 22);
            // The outline is 1 dp wide, white at alpha 40 of 255.
            background.setStroke(UiStyle.viewDpToPx(cameraPanel, 1), Color.argb(40, 255, 255, 255));
            window.setBackgroundDrawable(background);
        }
        for (Number number : kotlin.collections.CollectionsKt.<Number>listOf(new Integer[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})) {
            TextView button = alertDialog.getButton(number.intValue());
            // getButton returns null for a button the dialog lacks, such as the positive one in a
            // cancel-only dialog, so that button is skipped.
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(Color.rgb(255, 156, 148));
            }
        }
    }
}
