package app.ui;

/**
 * All three kinds do the same thing: wrap the stored error in m2.c_2, hand it to callback, and
 * return.
 */
public final class ErrorReporter implements y2.a_2 {
    public final y2.l_2 callback;
    public final Throwable error;
    public final int kind;

    public ErrorReporter(y2.l_2 callback, Throwable th, int i) {
        this.kind = i;
        this.callback = callback;
        this.error = th;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.callback.d(new m2.c_2(i0.n_2.o(this.error)));
                break;
            case 1:
                this.callback.d(new m2.c_2(i0.n_2.o(this.error)));
                break;
            default:
                this.callback.d(new m2.c_2(i0.n_2.o(this.error)));
                break;
        }
        return m2.h_2.a;
    }
}
