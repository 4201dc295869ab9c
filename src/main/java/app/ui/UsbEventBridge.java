package app.ui;

import events.UsbCallbacks;

/** DesktopClient's name for the USB transport's callbacks (kind 29): the UsbCallbacks that carry this client. */
public final class UsbEventBridge extends UsbCallbacks {
    public UsbEventBridge(int kind, DesktopClient client) {
        super(kind, client);
    }
}
