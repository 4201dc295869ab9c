package events;

import app.ui.DesktopClient;

/**
 * What the USB transport reports to: the DesktopClient that owns it. The transport's tasks read the
 * client from here to hand it the handshake, the desktop's messages and the loss of the link
 * (ConnectionTask, UsbPacketHandler, StreamWorker).
 */
public class UsbCallbacks {
    public final int kind;
    public final DesktopClient client;

    public UsbCallbacks(int kind, DesktopClient client) {
        this.kind = kind;
        this.client = client;
    }
}
