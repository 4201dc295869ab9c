/*
 * Handles taps for two kinds of host view, picked by variant: variant 0 opens an audio dialog over
 * a camera overlay, and any other variant sends a deck button press to the desktop client. host
 * and target are cast to the types each variant expects, so a mismatched pairing throws
 * ClassCastException on the first click.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.model.DeckButton;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {
    // Selects which click action onClick() runs.
    public final int variant;
    public final ViewGroup host;
    public final Object target;

    public ClickHandler(ViewGroup host, Object target, int variant) {
        this.variant = variant;
        this.host = host;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                CameraOverlayView cameraOverlayView = (CameraOverlayView) this.host;
                MainActivity activity = (MainActivity) this.target;
                // Without audio permission, only an informational dialog with a single OK button
                // is shown; the microphone and speaker choices appear only when permission is
                // available.
                if (!cameraOverlayView.audioPermissionAvailable) {
                    AlertDialog.Builder positiveButton = new AlertDialog.Builder(activity).setTitle("Audio setup needed").setMessage("Set up WingDeck Audio on the connected computer first. Camera video keeps working with audio off.").setPositiveButton("OK", (DialogInterface.OnClickListener) null);
                    Intrinsics.checkNotNullExpressionValue(positiveButton, "setPositiveButton(...)");
                    cameraOverlayView.showDialog(positiveButton);
                } else {
                    // Item labels follow the current state: with capture on and playback off, the
                    // list reads "Turn microphone off", "Turn speaker on", "Turn both off". The
                    // chosen index goes to SettingsDialogListener variant 8.
                    AlertDialog.Builder negativeButton = new AlertDialog.Builder(activity).setTitle("Microphone & speaker").setItems(new String[]{cameraOverlayView.audio.capturing ? "Turn microphone off" : "Turn microphone on", cameraOverlayView.audio.playing ? "Turn speaker off" : "Turn speaker on", "Turn both off"}, new SettingsDialogListener(cameraOverlayView, 8)).setNegativeButton("Cancel", (DialogInterface.OnClickListener) null);
                    Intrinsics.checkNotNullExpressionValue(negativeButton, "setNegativeButton(...)");
                    cameraOverlayView.showDialog(negativeButton);
                }
                return;
            default:
                DeckPageView deckPageView = (DeckPageView) this.host;
                DeckButton button = (DeckButton) this.target;
                // Each press is tracked with action_type "button" before the message goes out.
                Analytics.instance.track("wingdeck_deck_action", MapsKt.mapOf(new Pair("action_type", "button")));
                DesktopClient desktopClient = deckPageView.client;
                String id = button.getId();
                desktopClient.getClass();
                Intrinsics.checkNotNullParameter(id, "id");
                // Sends a "button.invoke" message that carries the button's id in the buttonId
                // field; checkNotNullParameter above throws if the id is null.
                desktopClient.sendMessageWithFields("button.invoke", new Pair("buttonId", id));
                return;
        }
    }
}
