package app.ui;

import java.util.ArrayList;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/**
 * Both kinds re-run checkDeviceStatus with the same desktop, address list and token, and the
 * address index raised by one.
 */
public final class RetryAction implements Function0 {

    public final int kind;
    public final DesktopClient client;
    public final DesktopInfo desktop;
    public final ArrayList addresses;
    public final String token;
    public final int index;

    public RetryAction(DesktopClient client, DesktopInfo desktop, ArrayList addresses, String token, int index, int kind) {
        this.kind = kind;
        this.client = client;
        this.desktop = desktop;
        this.addresses = addresses;
        this.token = token;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
        case 0: {
            DesktopClient client = this.client;
            DesktopInfo desktop = this.desktop;
            ArrayList addresses = this.addresses;
            String token = this.token;
            int index = this.index;
            // The increment is what moves retries forward: an action built with index 2 checks
            // index 3.
            client.checkDeviceStatus(desktop, addresses, token, index + 1);
            return Unit.INSTANCE;
        }
        default: {
            DesktopClient client = this.client;
            DesktopInfo desktop = this.desktop;
            ArrayList addresses = this.addresses;
            String token = this.token;
            int index = this.index;
            client.checkDeviceStatus(desktop, addresses, token, index + 1);
            return Unit.INSTANCE;
        }
        }
    }
}
