/*
 * Applies WebSocket and discovery events to a DesktopClient as Kotlin no-argument functions, with
 * the event picked by variant. Each socket branch runs only while the socket is still the current
 * one and the desktop token is unchanged, and variants 1 and 2 also require that the client was
 * not closed manually. Variant 0 handles a failure, 1 forwards a media frame to the main activity,
 * 2 passes a text message to handleMessage, and any other variant connects to a discovered nearby
 * desktop. subject and payload are untyped and are cast per variant.
 */
package app.ui;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Response;
import okhttp3.WebSocket;

public final class SocketEventTask implements Function0 {
    // Selects which connection callback invoke() runs.
    public final int variant;
    public final DesktopClient client;
    public final Object subject;
    public final String token;
    public final Object payload;

    /**
     * Discovery constructor: it fixes variant 3 and stores the desktop as subject and its address
     * as payload.
     */
    public SocketEventTask(DesktopClient client, String token, NearbyDesktop desktop, String address) {
        this.variant = 3;
        this.client = client;
        this.token = token;
        this.subject = desktop;
        this.payload = address;
    }

    /**
     * Socket constructor: payload must match the variant, meaning a Response or null for 0, a
     * MediaPacket for 1 and a String for 2.
     */
    public SocketEventTask(DesktopClient client, WebSocket webSocket, String token, Object payload, int variant) {
        this.variant = variant;
        this.client = client;
        this.subject = webSocket;
        this.token = token;
        this.payload = payload;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                DesktopClient desktopClient = this.client;
                WebSocket webSocket = (WebSocket) this.subject;
                String token = this.token;
                Response response = (Response) this.payload;
                if (desktopClient.webSocket == webSocket && Intrinsics.areEqual(desktopClient.desktopToken, token)) {
                    desktopClient.cancelKeepAlive();
                    desktopClient.webSocket = null;
                    desktopClient.webSocketOpen = false;
                    desktopClient.connecting = false;
                    WingDeckApplication application = desktopClient.uiCallback;
                    if (application != null) {
                        application.onStatus("Reconnecting");
                    }
                    // An HTTP 401 or 403 response disconnects instead of retrying; a 500 or a null
                    // response schedules a reconnect.
                    if ((response == null || response.code() != 401) && (response == null || response.code() != 403)) {
                        desktopClient.scheduleReconnect(false);
                    } else {
                        desktopClient.disconnect();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                DesktopClient desktopClient = this.client;
                WebSocket webSocket = (WebSocket) this.subject;
                String token = this.token;
                MediaPacket mediaPacket = (MediaPacket) this.payload;
                if (desktopClient.webSocket == webSocket && !desktopClient.manuallyClosed && Intrinsics.areEqual(desktopClient.desktopToken, token)) {
                    WingDeckApplication application = desktopClient.uiCallback;
                    if (application != null) {
                        MainActivity mainActivity = application.mainActivity;
                        if (mainActivity != null) {
                            // Frames are dropped when no application callback or main activity is
                            // attached.
                            mainActivity.onMediaFrame(mediaPacket);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                DesktopClient desktopClient = this.client;
                WebSocket webSocket = (WebSocket) this.subject;
                String token = this.token;
                String message = (String) this.payload;
                if (desktopClient.webSocket == webSocket && !desktopClient.manuallyClosed && Intrinsics.areEqual(desktopClient.desktopToken, token)) {
                    desktopClient.handleMessage(message);
                }
                return Unit.INSTANCE;
            }
            default: {
                DesktopClient desktopClient = this.client;
                String token = this.token;
                NearbyDesktop nearbyDesktop = (NearbyDesktop) this.subject;
                String address = (String) this.payload;
                // Connects only if the token is unchanged and the stored active desktop id still
                // names this desktop, so a result for a desktop that is no longer selected is
                // ignored.
                if (Intrinsics.areEqual(desktopClient.desktopToken, token) && Intrinsics.areEqual(desktopClient.prefs.getString("active-desktop-id"), nearbyDesktop.id)) {
                    desktopClient.connectToDesktop(address, token, nearbyDesktop.id, nearbyDesktop.name, desktopClient.certificateSha256);
                    WingDeckApplication application = desktopClient.uiCallback;
                    if (application != null) {
                        // "Connecting" is reported after connectToDesktop is called, and
                        // reconnectIfNeeded follows.
                        application.onStatus("Connecting");
                    }
                    desktopClient.reconnectIfNeeded();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
