package app.ui;

import app.core.StateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Wraps a StateHolder as a Kotlin Function0: invoking it calls the holder's primary handler when
 * one is set and returns Unit. Every kind value takes the same path.
 */
public final class ValueCallback implements Function0 {
    public final int kind;
    public final StateHolder owner;

    public ValueCallback(StateHolder owner, int n) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // primary is cast at call time, so a non-null value that is not a Function0 throws
                // ClassCastException here.
                Function0 handle = (Function0) this.owner.primary;
                if (handle != null) {
                    handle.invoke();
                }
                return Unit.INSTANCE;
            }
        }
        Function0 handle = (Function0) this.owner.primary;
        if (handle != null) {
            handle.invoke();
        }
        return Unit.INSTANCE;
    }
}
