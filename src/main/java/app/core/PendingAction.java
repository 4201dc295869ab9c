package app.core;

import java.util.List;
import java.util.Objects;

import app.ui.DesktopClient;
import app.ui.MediaControlView;
import app.ui.ServiceDiscovery;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import okhttp3.WebSocket;

/**
 * The app's Runnable for work posted with one argument: 2 delivers a torch result, 3 is
 * the WebSocket open timeout, 4 the scheduled artwork load of the music panel, and 6 publishes the
 * discovered desktops.
 */
public final class PendingAction implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public PendingAction(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                // The torch state that TorchToggleTask applied, false on any failure.
                ((Function1) this.owner).invoke(Boolean.valueOf(((Ref.BooleanRef) this.arg).element));
                return;
            }
            case 3: {
                DesktopClient client = (DesktopClient) this.owner;
                WebSocket socket = (WebSocket) this.arg;
                // This timer is the one held in keepAliveTask; it has fired, so it is dropped.
                if (client.keepAliveTask == this) {
                    client.keepAliveTask = null;
                }
                // Only the socket this timer was started for, and only while it has not opened.
                if (client.webSocket != socket || client.webSocketOpen) {
                    return;
                }
                socket.cancel();
                client.webSocket = null;
                client.webSocketOpen = false;
                client.connecting = false;
                client.scheduleReconnect(false);
                return;
            }
            case 4: {
                MediaControlView view = (MediaControlView) this.owner;
                // The retry is due: it no longer blocks loadArtwork, and it runs only while the
                // panel still shows the artwork it was scheduled for.
                if (view.pendingLoad == this) {
                    view.pendingLoad = null;
                }
                if (Objects.equals(view.artUrl, this.arg)) {
                    view.loadArtwork();
                }
                return;
            }
            case 6: {
                ((ServiceDiscovery) this.owner).getCallback().invoke((List) this.arg);
                return;
            }
            default:
                throw new IllegalStateException("PendingAction: unknown kind " + this.kind);
        }
    }
}
