/*
 * Deferred action that calls its one-argument callback with null and returns Unit. Every kind
 * behaves the same, so an empty result can be delivered later through a no-argument function.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NullDeliveryAction implements Function0 {
    public final int kind;
    public final Function1 callback;

    public NullDeliveryAction(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.callback.invoke(null);
                break;
            case 1:
                this.callback.invoke(null);
                break;
            default:
                this.callback.invoke(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
