package app.ui;

import app.util.Results;

import com.ralvovan.controlpad.RewardEntitlement;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Takes a reward-service answer (a Result of RewardEntitlement, on OkHttp's thread), stores a
 * successful one in the client, then passes the Result on to next unchanged. Kind 4 is the
 * entitlement check and purchase verification; kind 6 a code redemption, which also ends the
 * redemption in the client (clears redeeming, and starts the cooldown after a failure).
 */
public class RequestCallback implements Function1 {
    public final int kind;
    public final RewardClient client;
    public final Function1 next;

    public RequestCallback(RewardClient client, int kind, Function1 next) {
        this.kind = kind;
        this.client = client;
        this.next = next;
    }

    @Override
    public final Object invoke(Object result) {
        Throwable error = Results.exceptionOrNull(result);
        if (error == null) {
            Object value = Results.unbox(result);
            if (value instanceof RewardEntitlement) {
                this.client.storeEntitlement((RewardEntitlement) value);
            }
        }
        if (this.kind == 6) {
            this.client.finishRedeem(error == null);
        }
        if (this.next != null) {
            this.next.invoke(result);
        }
        return Unit.INSTANCE;
    }
}
