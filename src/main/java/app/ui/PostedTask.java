/*
 * Carries two objects and four ints for one of two jobs picked by kind: kind 0 reports an encoder
 * start through onStarted, and any other kind sets a cursor preview shape and asks for a redraw.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

public final class PostedTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int valueA;
    public final int valueB;
    public final int valueC;
    public final int valueD;
    public final int kind;

    public PostedTask(Object first, Object second, int valueA, int valueB, int valueC, int valueD, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.valueD = valueD;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                H264CameraEncoder encoder = (H264CameraEncoder) this.first;
                Handler handler = (Handler) this.second;

                // Fires only if the encoder still uses the same worker handler and its request
                // count still equals valueA; a task whose handler or count no longer matches is
                // dropped, so onStarted is not called.
                if (encoder.workerHandler == handler && encoder.requestCount.get() == this.valueA) {
                    encoder.onStarted.invoke(
                        this.valueB,
                        this.valueC,
                        this.valueD
                    );
                }
                return;
            }
            default: {
                CursorView cursorView = (CursorView) this.first;
                Bitmap bitmap = (Bitmap) this.second;

                cursorView.preview = new CursorShape(
                    bitmap,
                    this.valueA,
                    this.valueB,
                    this.valueC,
                    this.valueD
                );
                // Asks for a redraw on the next animation frame, a call that may be made from any
                // thread.
                cursorView.postInvalidateOnAnimation();
            }
        }
    }
}
