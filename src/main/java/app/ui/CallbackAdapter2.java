package app.ui;

/**
 * Dispatches on kind: kind 0 forwards a Boolean to SecondScreenView, while every other kind
 * formats an element.
 */
public final class CallbackAdapter2 implements y2.l_2 {
    public final int kind;
    public final Object owner;

    public CallbackAdapter2(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Object d(Object obj) {
        switch (this.kind) {
            case 0:
                SecondScreenView.updateEdgeTone((SecondScreenView) this.owner, (Boolean) obj);
                return m2.h_2.a;
            default:
                // When obj is the owner itself, a fixed placeholder is printed instead of
                // String.valueOf(obj).
                return obj == ((n2.e_2) this.owner) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
