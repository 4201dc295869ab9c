package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import animation.DiscoveryProtocol;
import com.ralvovan.controlpad.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * One listener class for several header controls; kind picks the action, and kinds 0, 2, 4 and 5
 * all start the purchase.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final HeaderPanel owner;

    public DialogClickListener(HeaderPanel headerPanel, int i) {
        this.kind = i;
        this.owner = headerPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HeaderPanel headerPanel = this.owner;
                MonetizationController monetizationController = headerPanel.monetization;
                monetizationController.startPurchase();
                break;
            case 1:
                HeaderPanel headerPanel2 = this.owner;
                MainActivity mainActivity = headerPanel2.activity;
                mainActivity.getClass();
                // The two privacy options go to SettingsDialogListener with kind 5, which receives
                // the picked index.
                new AlertDialog.Builder(mainActivity).setTitle("Privacy").setItems((CharSequence[]) new String[]{"Clipboard Sharing", "Anonymous Analytics"}, new SettingsDialogListener(mainActivity, 5)).setNegativeButton("Cancel", null).show();
                break;
            case 2:
                HeaderPanel headerPanel3 = this.owner;
                MonetizationController monetizationController2 = headerPanel3.monetization;
                monetizationController2.startPurchase();
                break;
            case 3:
                HeaderPanel headerPanel4 = this.owner;
                MainActivity mainActivity2 = headerPanel4.activity;
                mainActivity2.getClass();
                EditText editText = new EditText(mainActivity2);
                // The hint shows the expected shape: four groups of five characters.
                editText.setHint("XXXXX-XXXXX-XXXXX-XXXXX");
                Context context = editText.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                editText.setTypeface(DiscoveryProtocol.getInputTypeface(context));
                editText.setSingleLine(true);
                // 528385 is TYPE_CLASS_TEXT (1) | TYPE_TEXT_FLAG_CAP_CHARACTERS (4096) |
                // TYPE_TEXT_FLAG_NO_SUGGESTIONS (524288).
                editText.setInputType(528385);
                // 6 is EditorInfo.IME_ACTION_DONE.
                editText.setImeOptions(6);
                editText.setSelectAllOnFocus(true);
                // Redeem gets no listener here; the show listener receives the dialog and field
                // once the buttons exist.
                AlertDialog alertDialogCreate = new AlertDialog.Builder(mainActivity2).setTitle("Redeem Premium Code").setMessage("Enter the code exactly as provided. Premium time is verified securely online.").setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Redeem", null).create();
                alertDialogCreate.setOnShowListener(new DialogShowListener(alertDialogCreate, editText, mainActivity2));
                alertDialogCreate.show();
                // Focus is requested after show, once the field is attached to the dialog's
                // window.
                editText.requestFocus();
                break;
            case 4:
                HeaderPanel headerPanel5 = this.owner;
                MonetizationController monetizationController3 = headerPanel5.monetization;
                monetizationController3.startPurchase();
                break;
            case 5:
                HeaderPanel headerPanel6 = this.owner;
                MonetizationController monetizationController4 = headerPanel6.monetization;
                monetizationController4.startPurchase();
                break;
            case 6:
                HeaderPanel headerPanel7 = this.owner;
                headerPanel7.slotG.invoke();
                break;
            case 7:
                HeaderPanel headerPanel8 = this.owner;
                headerPanel8.slotE.invoke();
                break;
            default:
                HeaderPanel headerPanel9 = this.owner;
                headerPanel9.slotF.invoke();
                break;
        }
    }
}
