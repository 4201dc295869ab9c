package app.ui;

import app.core.StateHolder;

public final class CallbackAdapter implements y2.l_2 {

    public final int mode;

    public final StateHolder holder;

    public CallbackAdapter(StateHolder stateHolder, int i) {
        this.mode = i;
        this.holder = stateHolder;
    }

    @Override
    public final Object d(Object obj) {
        m2.c_2 result = (m2.c_2) obj;
        // Modes 0 and 1 post ValueCallback with the opposite number, and any other mode forwards
        // the result. Every branch goes through StateHolder.postOnMainThread.
        switch (this.mode) {
            case 0:
                StateHolder.postOnMainThread(new ValueCallback(this.holder, 1));
                return m2.h_2.a;
            case 1:
                StateHolder.postOnMainThread(new ValueCallback(this.holder, 0));
                return m2.h_2.a;
            default:
                StateHolder.postOnMainThread(new CallbackTask(this.holder, 5, result));
                return m2.h_2.a;
        }
    }
}
