package app.ui;

import java.util.ArrayList;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/**
 * Both kinds re-run checkDeviceStatus with the same desktop, attempt list and key, and the attempt
 * count raised by one.
 */
public final class RetryAction implements Function0 {

    public final int kind;
    public final DesktopClient client;
    public final DesktopInfo connection;
    public final ArrayList list;
    public final String path;
    public final int attempt;

    public RetryAction(DesktopClient client, DesktopInfo connection, ArrayList list, String path, int attempt, int i) {
        this.kind = i;
        this.client = client;
        this.connection = connection;
        this.list = list;
        this.path = path;
        this.attempt = attempt;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
        case 0: {
            DesktopClient client = this.client;
            DesktopInfo desktop = this.connection;
            ArrayList attempts = this.list;
            String key = this.path;
            int attempt = this.attempt;
            // The increment is what moves retries forward: an action built with attempt 2 checks
            // as attempt 3.
            client.checkDeviceStatus(desktop, attempts, key, attempt + 1);
            return Unit.INSTANCE;
        }
        default: {
            DesktopClient client = this.client;
            DesktopInfo desktop = this.connection;
            ArrayList attempts = this.list;
            String key = this.path;
            int attempt = this.attempt;
            client.checkDeviceStatus(desktop, attempts, key, attempt + 1);
            return Unit.INSTANCE;
        }
        }
    }
}
