/*
 * When the dialog appears, the positive button's click handler is replaced with a
 * DialogClickListener that holds the same dialog, input field and activity. The swap has to wait
 * for onShow, because the dialog's buttons are only available once it is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralvovan.controlpad.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final MainActivity activity;

    public DialogShowListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.input = editText;
        this.activity = mainActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = MainActivity.DEFAULT_SCREEN_FLAG;
        // getButton(-1) below asks for DialogInterface.BUTTON_POSITIVE. The new listener replaces
        // the default one, which would otherwise dismiss the dialog.
        AlertDialog alertDialog = this.dialog;
        // Replace the default handler so the dialog stays open until the input is accepted
        alertDialog.getButton(-1).setOnClickListener(new DialogClickListener(alertDialog, this.input, this.activity));
    }
}
