package app.ui;

import kotlin.jvm.functions.Function1;

/** The redeem dialog's name for the reward response handler (RequestCallback kind 6). */
public final class ResponseHandler extends RequestCallback {
    public ResponseHandler(RewardClient client, int kind, Function1 next) {
        super(client, kind, next);
    }
}
