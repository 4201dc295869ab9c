package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 1 is DesktopClient's CONNECTIVITY_CHANGE receiver: when the network changes, a paired client
 * that is neither connected nor already connecting tries again at once instead of waiting out its
 * backoff (maybeReconnect does nothing otherwise).
 */
public final class BroadcastHolder extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public BroadcastHolder(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            ((DesktopClient) owner).maybeReconnect();
            return;
        }
        throw new IllegalStateException("BroadcastHolder: unknown kind " + kind);
    }
}
