/*
 * Clears MainActivity's dialog field when the dialog is dismissed, so the activity stops referring
 * to a dialog that is no longer on screen.
 */
package app.ui;

import android.content.DialogInterface;

import com.ralvovan.controlpad.MainActivity;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DismissClearListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.dialog = null;
    }
}
