/*
 * A Kotlin one-argument callback chosen by kind. Kind 0 forwards a Boolean to
 * SecondScreenView.updateEdgeTone for the owner view; any other kind formats an element of the
 * owner collection, naming self-reference "(this Collection)".
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EdgeToneCallback implements Function1 {
    public final int kind;
    public final Object owner;

    public EdgeToneCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                SecondScreenView.updateEdgeTone((SecondScreenView) this.owner, (Boolean) obj);
                return Unit.INSTANCE;
            default:
                return obj == ((kotlin.collections.AbstractCollection) this.owner) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
