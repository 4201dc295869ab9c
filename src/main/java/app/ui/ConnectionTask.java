/*
 * Runs one step of a USB accessory link, chosen by kind, on behalf of the DesktopClient reached
 * through the connection's callbacks. Each task records the connection's generation when it was
 * created and drops out if the connection has moved on. Kind 0 prepares the client once detection
 * succeeds, kind 1 sends the client hello, kind 2 fails pending asset callbacks and starts a
 * reconnect, and any other kind writes the one pending frame. Frame writes share pendingBytes and
 * writeScheduled with the connection under its lock.
 */
package app.ui;

import android.os.Build;
import android.util.Log;

import com.ralvovan.controlpad.WingDeckApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import status.StatusToast;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class ConnectionTask implements Runnable {
    public final int kind;
    public final AccessoryConnection transport;
    /**
     * Snapshot of connection.generation taken when the task is built; each branch compares it with
     * the live counter so a task queued before a reset does nothing.
     */
    public final long generation;

    public ConnectionTask(AccessoryConnection transport, long generation, int kind) {
        this.kind = kind;
        this.transport = transport;
        this.generation = generation;
    }

    /**
     * Builds a client.hello JSON message (token, manufacturer and model, android platform,
     * cableHeartbeat true) and queues it on the client's USB transport. A missing desktop token is
     * sent as an empty string rather than JSON null.
     */
    private final void sendClientHello() {
        AccessoryConnection connection = this.transport;
        long gen = this.generation;
        if (connection.generation.get() == gen && connection.isUsbOpen()) {
            DesktopClient client = (DesktopClient) connection.callbacks.client;
            AccessoryConnection usb = client.usbTransport;
            Gson json = client.json;
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "client.hello");
            String token = client.desktopToken;
            hello.addProperty("token", token == null ? "" : token);
            hello.addProperty("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            hello.addProperty("platform", "android");
            hello.addProperty("cableHeartbeat", Boolean.TRUE);
            String message = json.toJson(hello);
            // Locks the client's usbTransport, which may be a different object from
            // this.transport, while the UTF-8 bytes are queued.
            synchronized (usb) {
                byte[] bytes = message.getBytes(Charsets.UTF_8);
                usb.enqueueWrite(bytes, 1048576, false);
            }
        }
    }

    @Override
    public final void run() {
        // Kinds 0 and 2 are gated on opposite values of isDetecting(): 0 needs it true, 2 needs it
        // false.
        switch (this.kind) {
            case 0: {
                AccessoryConnection connection = this.transport;
                long gen = this.generation;
                if (connection.generation.get() != gen || !connection.isDetecting()) return;
                DesktopClient client = (DesktopClient) connection.callbacks.client;
                // A queued reconnect is removed from the main handler before the field is cleared,
                // so it cannot fire after the link is up.
                Runnable task = client.reconnectTask;
                if (task != null) {
                    client.mainHandler.removeCallbacks(task);
                }
                client.reconnectTask = null;
                client.cancelKeepAlive();
                client.inputBatcher.reset();
                // The toast is shown once and the reference dropped, so a later detection shows
                // nothing unless a new toast is set.
                StatusToast toast = client.statusToast;
                if (toast != null) {
                    toast.show("USB connected", 1000);
                }
                client.statusToast = null;
                // Clears the socket and handshake flags so the client no longer behaves as if a
                // WebSocket session is in progress.
                client.webSocketOpen = false;
                client.connecting = false;
                client.verifying = false;
                client.manuallyClosed = false;
                WingDeckApplication app = client.uiCallback;
                if (app != null) {
                    app.onStatus("Connecting");
                }
                AccessoryConnection usb = client.usbTransport;
                // Re-sends the last clipboard text only when sharing is enabled and both the id
                // and text are present; otherwise nothing is sent.
                if (client.isClipboardSharingEnabled()) {
                    String clipboardId = client.clipboardId;
                    if (clipboardId != null) {
                        String clipboardText = client.clipboardText;
                        if (clipboardText != null) {
                            String updateJson = client.json.toJson(DesktopClient.clipboardUpdate(clipboardId, clipboardText));
                            usb.sendText(updateJson);
                        }
                    }
                }
                return;
            }

            case 1: {
                sendClientHello();
                return;
            }

            case 2: {
                AccessoryConnection connection = this.transport;
                long gen = this.generation;
                if (connection.generation.get() != gen || connection.isDetecting()) return;
                DesktopClient client = (DesktopClient) connection.callbacks.client;
                client.secondaryInputBatcher.reset();
                // Callbacks are copied into a flat list before any runs, so a callback that
                // changes assetCallbacks cannot disturb the iteration; the map is cleared only
                // after all have been invoked with null.
                LinkedHashMap callbackMap = client.assetCallbacks;
                Iterable groups = callbackMap.values();
                ArrayList pending = new ArrayList();
                for (Iterable group : (Iterable<Iterable>) groups) {
                    for (Object callback : group) {
                        pending.add(callback);
                    }
                }
                int size = pending.size();
                int index = 0;
                while (index < size) {
                    Object callback = pending.get(index);
                    index++;
                    ((Function1) callback).invoke(null);
                }
                callbackMap.clear();
                WingDeckApplication app = client.uiCallback;
                if (app != null) {
                    app.onStatus("Reconnecting");
                }
                // Status is reported before maybeReconnect so the UI shows Reconnecting even if a
                // reconnect attempt starts at once.
                client.maybeReconnect();
                return;
            }

            default: {
                AccessoryConnection connection = this.transport;
                long gen = this.generation;
                byte[] frame;
                synchronized (connection) {
                    long current = connection.generation.get();
                    frame = null;
                    if (current == gen && connection.isUsbOpen() && connection.isDetecting()) {
                        // The frame is taken under the lock and writeScheduled is cleared, so a
                        // later frame schedules a fresh write. The slow write happens outside the
                        // lock.
                        connection.writeScheduled = false;
                        frame = connection.pendingBytes;
                        connection.pendingBytes = null;
                    }
                }
                try {
                    // Re-checks generation and link state after leaving the lock, since a reset
                    // may have happened in between; a taken frame is then dropped, not written.
                    if (frame != null && (connection.generation.get() == gen && connection.isUsbOpen() && connection.isDetecting())) {
                        DataOutputStream output = connection.output;
                        if (output != null) {
                            // Writes a 4-byte big-endian length and then the payload; a 5-byte
                            // frame goes out as 00 00 00 05 followed by its 5 bytes.
                            output.writeInt(frame.length);
                            output.write(frame);
                            output.flush();
                        }
                    }
                } catch (Exception e) {
                    Log.w("WingDeckUSB", "USB accessory touch write failed; reopening", e);
                    // Any write failure resets the connection, passing this task's generation.
                    connection.resetConnection(true, true, gen);
                }
                return;
            }
        }
    }
}
