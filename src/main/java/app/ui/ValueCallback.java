package app.ui;

import app.core.StateHolder;

/**
 * Every kind takes the same path: it performs the owner's ActionHandle if one is set, and null is
 * skipped.
 */
public final class ValueCallback implements y2.a_2 {
    public final int kind;
    public final StateHolder owner;

    public ValueCallback(StateHolder owner, int n) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                ActionHandle handle = (ActionHandle) this.owner.value;
                if (handle != null) {
                    handle.perform();
                }
                return m2.h_2.a;
            }
        }
        ActionHandle handle = (ActionHandle) this.owner.value;
        if (handle != null) {
            handle.perform();
        }
        return m2.h_2.a;
    }
}
