/*
 * Handles a click on a dialog, whichever button since which is ignored, by storing the inverted
 * clipboard-sharing setting and discarding clipboard data the desktop client still holds or has
 * queued. It touches, in order, the activity's DesktopClient, the application's shared
 * preferences, the WingDeckApplication pending update and the client's pendingMessages queue.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ClipboardConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean clipboardSharing;

    public ClipboardConfirmListener(MainActivity activity, boolean clipboardSharing) {
        this.activity = activity;
        this.clipboardSharing = clipboardSharing;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        DesktopClient client = this.activity.client;
        // client is read before anything changes; if it was never set, the uninitialized-property
        // exception is thrown and nothing is written.
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("client");
            throw null;
        }
        // Stores the opposite of the flag given at construction, so with clipboardSharing true the
        // preference becomes false; apply writes it in the background.
        client.getApplication().getSharedPreferences("wingdeck_privacy", 0).edit().putBoolean("clipboard_sharing", !this.clipboardSharing).apply();
        client.clipboardText = null;
        client.clipboardId = null;
        Context applicationContext = client.getApplication().getApplicationContext();
        // The pending update is cleared only when the application context really is a
        // WingDeckApplication.
        WingDeckApplication wingDeckApplication = applicationContext instanceof WingDeckApplication ? (WingDeckApplication) applicationContext : null;
        if (wingDeckApplication != null) {
            wingDeckApplication.pendingUpdate = null;
        }
        // drop queued clipboard updates
        Iterator it = client.pendingMessages.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object parsed;
            try {
                parsed = client.json.fromJson((String) it.next(), JsonObject.class);
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            // A message that fails to parse, or has no type field, gets a null type and stays
            // queued; only entries typed clipboard.update are removed, through the iterator.
            if (parsed instanceof Result.Failure) parsed = null;
            JsonObject message = (JsonObject) parsed;
            JsonElement typeElement;
            String type;
            if (message != null && (typeElement = message.get("type")) != null) {
                type = typeElement.getAsString();
            } else {
                type = null;
            }
            if (Intrinsics.areEqual(type, "clipboard.update")) {
                it.remove();
            }
        }
    }
}
