package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ClipboardConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean clipboardSharing;

    public ClipboardConfirmListener(MainActivity mainActivity, boolean clipboardSharing) {
        this.activity = mainActivity;
        this.clipboardSharing = clipboardSharing;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        DesktopSession desktopSession = this.activity.client;
        if (desktopSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("client");
            throw null;
        }
        desktopSession.context.getSharedPreferences("wingdeck_privacy", 0).edit().putBoolean("clipboard_sharing", !this.clipboardSharing).apply();
        desktopSession.lastClipboard = null;
        desktopSession.pendingClipboard = null;
        Context applicationContext = desktopSession.context.getApplicationContext();
        WingDeckApplication wingDeckApplication = applicationContext instanceof WingDeckApplication ? (WingDeckApplication) applicationContext : null;
        if (wingDeckApplication != null) {
            wingDeckApplication.pendingClipboardUpdate = null;
        }
        // drop queued clipboard updates
        Iterator it = desktopSession.pendingMessages.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object parsed;
            try {
                parsed = (JsonObject) desktopSession.gson.fromJson((String) it.next(), JsonObject.class);
            } catch (Throwable th) {
                parsed = i0.n_2.o(th);
            }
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
