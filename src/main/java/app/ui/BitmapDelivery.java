/*
 * Deferred action that, when invoked, hands the bitmap captured at construction to a one-argument
 * callback and returns Unit, so a bitmap result can be delivered later through a plain no-argument
 * function.
 */
package app.ui;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BitmapDelivery implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final Bitmap bitmap;

    public BitmapDelivery(Function1 callback, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Bitmap bitmap;
        // Every kind hands over the same stored bitmap.
        switch (this.kind) {
            case 0:
                bitmap = this.bitmap;
                break;
            default:
                bitmap = this.bitmap;
                break;
        }
        this.callback.invoke(bitmap);
        return Unit.INSTANCE;
    }
}
