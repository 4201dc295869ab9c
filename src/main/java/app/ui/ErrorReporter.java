package app.ui;

import app.util.Results;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * All three kinds do the same thing: wrap the stored error in a failed Result, hand it to callback, and
 * return.
 */
public final class ErrorReporter implements Function0 {
    public final Function1 callback;
    public final Throwable error;
    public final int kind;

    public ErrorReporter(Function1 callback, Throwable error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.callback.invoke(Results.box(ResultKt.createFailure(this.error)));
                break;
            case 1:
                this.callback.invoke(Results.box(ResultKt.createFailure(this.error)));
                break;
            default:
                this.callback.invoke(Results.box(ResultKt.createFailure(this.error)));
                break;
        }
        return Unit.INSTANCE;
    }
}
