/*
 * Sits between the desktop connection client and the UI for the whole process. onCreate builds one
 * DesktopClient whose UI callback is this object. Each callback stores its data in a volatile
 * field, where there is one, and then forwards it to mainActivity when a screen is attached. A
 * screen that attaches later can read the latest status, pad state and pending clipboard text from
 * these fields. Before onCreate runs, attachBaseContext installs extra dex files unless the VM
 * already supports multidex.
 */
package com.ralvovan.controlpad;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.ralvovan.controlpad.model.ControlPadState;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import app.ui.Analytics;
import app.ui.ControlPadListener;
import app.ui.DesktopClient;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import multidex.MultiDexInstaller;

public final class WingDeckApplication extends Application implements ControlPadListener {
    /**
     * Screen that receives forwarded callbacks. While it is null, updates are only stored here.
     */
    public volatile MainActivity mainActivity;
    public volatile String connectionStatus = "Disconnected";
    public volatile ControlPadState controlPadState = new ControlPadState();
    /**
     * Latest clipboard text, held as (updateId, text). It is set only while clipboard sharing is
     * enabled and is cleared by onReset.
     */
    public volatile Pair<String, String> pendingUpdate;
    public DesktopClient client;

    @Override
    public final void onCreate() {
        super.onCreate();
        Analytics.instance.init(this);
        // The UI callback is set before the client is stored and before any reconnect, so status
        // reported by reconnectIfNeeded below already reaches this object.
        DesktopClient desktopClient = new DesktopClient(this);
        desktopClient.setUiCallback(this);
        this.client = desktopClient;
        // A reconnect is attempted only when a desktop token is already stored.
        if (getClient().getDesktopToken() != null) {
            getClient().reconnectIfNeeded();
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Reading the installer's state forces its static setup to run first.
        HashSet installedApks = MultiDexInstaller.installedApks;
        Log.i("MultiDex", "Installing application");
        // In this case nothing is installed and "install done" is not logged.
        if (MultiDexInstaller.vmHasMultidex) {
            Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.");
            return;
        }
        try {
            ApplicationInfo applicationInfo;
            try {
                // On a test Context this call can throw. That case is treated like a missing
                // ApplicationInfo and installation is skipped.
                applicationInfo = getApplicationInfo();
            } catch (RuntimeException e) {
                Log.w("MultiDex", "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.", e);
                applicationInfo = null;
            }
            if (applicationInfo == null) {
                Log.i("MultiDex", "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
                return;
            }
            MultiDexInstaller.install(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir));
        } catch (Exception e) {
            Log.e("MultiDex", "MultiDex installation failure", e);
            throw new RuntimeException("MultiDex installation failed (" + e.getMessage() + ").");
        }
        Log.i("MultiDex", "install done");
    }

    @Override
    public final void onStatus(String status) {
        String previousStatus = this.connectionStatus;
        this.connectionStatus = status;
        // Only transitions into or out of "Connected" are reported.
        if (!Intrinsics.areEqual(previousStatus, status) && (status.equals("Connected") || Intrinsics.areEqual(previousStatus, "Connected"))) {
            Analytics analytics = Analytics.instance;
            // For example, "Connected" to "Reconnecting" logs result "disconnected", while
            // "Searching" to "Idle" logs nothing because neither value is "Connected".
            Pair result = TuplesKt.to("result", status.equals("Connected") ? "connected" : "disconnected");
            // The label is lowercased and its spaces become underscores, so "USB Cable" is sent as
            // "usb_cable".
            String transport = getClient().getConnectionLabel().toLowerCase(Locale.ROOT);
            String transportKey = transport.replace(' ', '_');
            analytics.track("wingdeck_connection_changed", MapsKt.mapOf(result, TuplesKt.to("transport", transportKey)));
        }
        // The volatile field is read once into a local, so the null check and the call use the
        // same screen even if the field changes in between.
        ControlPadListener listener = this.mainActivity;
        if (listener != null) {
            listener.onStatus(status);
        }
    }

    public final DesktopClient getClient() {
        DesktopClient desktopClient = client;
        if (desktopClient == null) {
            // The client is unassigned until onCreate runs, and an earlier call throws here rather
            // than returning null.
            Intrinsics.throwUninitializedPropertyAccessException("client");
            throw null;
        }
        return desktopClient;
    }

    @Override
    public final void onStateChanged(ControlPadState state) {
        controlPadState = state;
        ControlPadListener listener = this.mainActivity;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public final void onTextReceived(String text, String updateId) {
        // With clipboard sharing off, incoming text is dropped: it is neither stored nor
        // forwarded.
        if (getClient().isClipboardSharingEnabled()) {
            pendingUpdate = TuplesKt.to(updateId, text);
            ControlPadListener listener = this.mainActivity;
            if (listener != null) {
                listener.onTextReceived(text, updateId);
            }
        }
    }

    @Override
    public final void onReset() {
        // Bypasses onStatus, so a reset logs no connection analytics event.
        connectionStatus = "Disconnected";
        // A new, empty state replaces the old one, so no profiles survive a reset.
        controlPadState = new ControlPadState();
        pendingUpdate = null;
        ControlPadListener listener = this.mainActivity;
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public final void onActionResult(boolean success, String message) {
        // Action and gamepad results are only forwarded, never stored, so a screen that attaches
        // later does not see them.
        ControlPadListener listener = this.mainActivity;
        if (listener != null) {
            listener.onActionResult(success, message);
        }
    }

    @Override
    public final void onGamepadStatus(boolean available, String message) {
        ControlPadListener listener = this.mainActivity;
        if (listener != null) {
            listener.onGamepadStatus(available, message);
        }
    }
}
