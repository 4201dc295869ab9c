/*
 * One listener type serves many settings dialogs, selected by kind. Kinds 0 to 7 need a
 * MainActivity target and any other kind needs a CameraPanel, or the cast fails. The actions open
 * app settings, move the modes pager, close the monetization resource, or forget the pairing.
 * Others restart discovery, show the clipboard or analytics prompt, set analytics, or ask the
 * desktop to change camera audio.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;

import com.google.gson.JsonObject;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final KeyEvent.Callback target;

    public SettingsDialogListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
        case 0: {
            MainActivity context = (MainActivity) target;
            // Opens the system's app details screen for this package.
            context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName())));
            return;
        }
        case 1: {
            MainActivity context = (MainActivity) target;
            // Moves the pager to page index 4 with smooth scrolling, if the pager exists.
            if (context.modesPager != null) context.modesPager.setCurrentItem(4, true);
            return;
        }
        case 2: {
            MainActivity context = (MainActivity) target;
            context.monetization.closeResource();
            return;
        }
        case 3: {
            MainActivity context = (MainActivity) target;
            context.pairAgainRequested = true;
            // Close the connection, then forget the stored pairing.
            context.client.closeClient();
            // Clears the in-memory token, URL and certificate hash as well as the four stored
            // keys. desktopUrl is set to an empty string rather than null.
            context.client.desktopToken = null; context.client.desktopUrl = ""; context.client.certificateSha256 = null;
            context.client.prefs.putString("desktop-token", null);
            context.client.prefs.putString("desktop-url", null);
            context.client.prefs.putString("active-desktop-id", null);
            context.client.prefs.putString("desktop-certificate-sha256", null);
            WingDeckApplication application = context.client.uiCallback;
            if (application != null) application.onReset();
            return;
        }
        case 4: {
            MainActivity context = (MainActivity) target;
            context.discovery.restart();
            return;
        }
        case 5: {
            MainActivity context = (MainActivity) target;
            // Item 0 opens the clipboard prompt, and any other item opens the analytics prompt.
            if (which == 0) {
                boolean enabled = context.client.isClipboardSharingEnabled();
                new AlertDialog.Builder(context)
                    .setTitle("Clipboard Sharing")
                    .setMessage("When enabled, copied text can be shared with paired computers and devices. It may contain passwords or other private information. Local network traffic is not encrypted; enable only on a trusted network. Also enable Clipboard Sharing in the desktop companion.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton(enabled ? "Disable Sharing" : "Enable Sharing", new ClipboardConfirmListener(context, enabled)).show();
                return;
            }
            boolean enabled = Analytics.isEnabled();
            new AlertDialog.Builder(context)
                .setTitle("Anonymous Analytics")
                .setMessage("Share broad feature usage and reliability events to help improve WingDeck. Typed keys, pointer movement, clipboard text, media details, computer names, pairing credentials, and Deck content are never included.")
                .setNegativeButton("Cancel", null)
                .setNeutralButton(enabled ? "Disable" : "Keep Off", new SettingsDialogListener(context, 6))
                .setPositiveButton(enabled ? "Keep On" : "Enable", new SettingsDialogListener(context, 7)).show();
            return;
        }
        case 6: {
            MainActivity context = (MainActivity) target;
            Analytics.instance.setEnabled(false);
            // Refreshes the modes header after the change, when the adapter exists.
            if (context.modesAdapter != null) context.modesAdapter.updateHeader();
            return;
        }
        case 7: {
            MainActivity context = (MainActivity) target;
            Analytics.instance.setEnabled(true);
            if (context.modesAdapter != null) context.modesAdapter.updateHeader();
            return;
        }
        default: {
            CameraPanel context = (CameraPanel) target;
            // which 0 flips the microphone, 1 flips the speaker, 2 turns both off, and any other
            // keeps both. For example, capturing true and playing false with which 1 sends
            // microphone true and speaker true.
            boolean mic = switch (which) {
                case 0 -> !context.audio.capturing;
                case 2 -> false;
                default -> context.audio.capturing;
            };
            boolean speaker = switch (which) {
                case 1 -> !context.audio.playing;
                case 2 -> false;
                default -> context.audio.playing;
            };
            JsonObject request = new JsonObject();
            request.addProperty("type", "camera.audio.request");
            request.addProperty("microphone", mic);
            request.addProperty("speaker", speaker);
            // Only a request is sent; the local audio state is not changed here.
            context.client.sendMessage(request);
            return;
        }
        }
    }
}
