/*
 * A one-argument Kotlin function whose behaviour is chosen by `mode`. Each call posts a task to
 * the main thread through `StateHolder.postOnMainThread` and returns `Unit`.
 */
package app.ui;

import app.core.StateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CallbackAdapter implements Function1 {

    public final int mode;

    public final StateHolder holder;

    public CallbackAdapter(StateHolder stateHolder, int i) {
        this.mode = i;
        this.holder = stateHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result = obj;
        // Modes 0 and 1 post a `ValueCallback` with the opposite flag (0 posts 1, and 1 posts 0)
        // and ignore the argument. Any other mode posts a `CallbackTask` that carries the
        // argument.
        switch (this.mode) {
            case 0:
                StateHolder.postOnMainThread(new ValueCallback(this.holder, 1));
                return Unit.INSTANCE;
            case 1:
                StateHolder.postOnMainThread(new ValueCallback(this.holder, 0));
                return Unit.INSTANCE;
            default:
                StateHolder.postOnMainThread(new CallbackTask(this.holder, 5, result));
                return Unit.INSTANCE;
        }
    }
}
