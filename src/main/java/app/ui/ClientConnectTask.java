/*
 * Runs the two outcomes of a desktop WebSocket connection for a DesktopClient: variant 0 handles
 * an opened socket, and any other variant a closed or failed one. Both first check that the socket
 * is still the client's current one and that the client's desktop token still equals the token
 * captured with this task, so callbacks from a replaced connection leave the client's state alone.
 * On open, the client's flags are reset, a client.hello is sent and queued messages are flushed;
 * on close, the socket state is cleared and a reconnect may be scheduled.
 */
package app.ui;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvovan.controlpad.WingDeckApplication;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.WebSocket;

public final class ClientConnectTask implements Function0 {
    // Selects which socket callback invoke() runs.
    public final int variant;
    public final DesktopClient client;
    public final WebSocket socket;
    public final String token;

    public ClientConnectTask(DesktopClient client, WebSocket socket, String token, int variant) {
        this.variant = variant;
        this.client = client;
        this.socket = socket;
        this.token = token;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                DesktopClient desktopClient = this.client;
                Gson gson = desktopClient.json;
                WebSocket currentSocket = desktopClient.webSocket;
                WebSocket webSocket = this.socket;
                // A manual close also counts as stale here, so an open that arrives after the user
                // disconnected is not accepted and the socket is closed instead.
                if (currentSocket == webSocket && !desktopClient.manuallyClosed && Intrinsics.areEqual(desktopClient.desktopToken, this.token)) {
                    // Retry count and connection flags are reset before anything is sent, so a
                    // later reconnect counts attempts from 0 again.
                    desktopClient.cancelKeepAlive();
                    desktopClient.retryAttempt = 0;
                    desktopClient.connecting = false;
                    desktopClient.webSocketOpen = true;
                    // The hello carries the token, a device name made of Build.MANUFACTURER and
                    // Build.MODEL joined by one space, and platform "android".
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type", "client.hello");
                    jsonObject.addProperty("token", this.token);
                    jsonObject.addProperty("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
                    jsonObject.addProperty("platform", "android");
                    webSocket.send(gson.toJson(jsonObject));
                    // The order of sends is the hello, then the clipboard, then the queued
                    // messages. The clipboard goes out only when sharing is enabled and both a
                    // clipboard id and clipboard text are held.
                    if (desktopClient.isClipboardSharingEnabled()) {
                        String clipboardId = desktopClient.clipboardId;
                        if (clipboardId != null) {
                            String clipboardText = desktopClient.clipboardText;
                            if (clipboardText != null) {
                                WebSocket openSocket = (WebSocket) webSocket;
                                String json = gson.toJson(DesktopClient.clipboardUpdate(clipboardId, clipboardText));
                                Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
                                openSocket.send(json);
                            }
                        }
                    }
                    WingDeckApplication application = desktopClient.uiCallback;
                    if (application != null) {
                        application.onStatus("Connected");
                    }
                    // Flush queued messages; keep the first one that could not be sent.
                    while (!desktopClient.pendingMessages.isEmpty()) {
                        String message = (String) desktopClient.pendingMessages.removeFirst();
                        WebSocket openSocket = (WebSocket) webSocket;
                        // OkHttp's send returns false when it cannot enqueue the message. The
                        // message is put back at the head so queue order is kept, and the rest
                        // stays queued.
                        if (!openSocket.send(message)) {
                            desktopClient.pendingMessages.addFirst(message);
                            return Unit.INSTANCE;
                        }
                    }
                } else {
                    // The socket is no longer wanted, so it is closed with the normal-closure code
                    // 1000.
                    webSocket.close(1000, "obsolete connection");
                }
                return Unit.INSTANCE;
            }
            default: {
                DesktopClient desktopClient = this.client;
                // Unlike variant 0, this check ignores manuallyClosed. State is cleared and
                // "Reconnecting" is reported even after a manual close; only the reconnect itself
                // is skipped then.
                if (desktopClient.webSocket == this.socket && Intrinsics.areEqual(desktopClient.desktopToken, this.token)) {
                    desktopClient.cancelKeepAlive();
                    desktopClient.webSocket = null;
                    desktopClient.webSocketOpen = false;
                    desktopClient.connecting = false;
                    WingDeckApplication application = desktopClient.uiCallback;
                    if (application != null) {
                        application.onStatus("Reconnecting");
                    }
                    if (!desktopClient.manuallyClosed) {
                        desktopClient.scheduleReconnect(false);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
