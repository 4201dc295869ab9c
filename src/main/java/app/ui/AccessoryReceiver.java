/*
 * Receives Android broadcasts and hands each intent to the AccessoryConnection given at
 * construction, which does all the handling. The receiver keeps no state beyond that reference and
 * its kind.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Both kinds behave the same: each forwards the received intent to AccessoryConnection.handleIntent for
 * this manager.
 */
public final class AccessoryReceiver extends BroadcastReceiver {

    public final int kind;
    public final AccessoryConnection manager;

    public AccessoryReceiver(AccessoryConnection manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each branch rejects a null context or intent before forwarding, so handleIntent is never
        // reached with null.
        switch (kind) {
        case 0: {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            manager.handleIntent(intent);
            break;
        }
        default: {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            manager.handleIntent(intent);
        }
        }
    }
}
