/*
 * Runs one of several actions on a SecondScreenView as a Kotlin no-argument function, chosen by
 * the variant fixed at construction. Variant 0 returns a new bitmap, and every other variant acts
 * on the view and returns Unit.
 */
package app.ui;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CanvasTask implements Function0 {
    // Selects which view action invoke() runs.
    public final int variant;
    public final SecondScreenView view;

    public CanvasTask(SecondScreenView view, int variant) {
        this.variant = variant;
        this.view = view;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // The bitmap is a mutable ARGB_8888 bitmap whose width and height are
                // UiStyle.viewDpToPx of 8 and 40 for this view.
                return Bitmap.createBitmap(UiStyle.viewDpToPx(this.view, 8), UiStyle.viewDpToPx(this.view, 40), Bitmap.Config.ARGB_8888);
            case 1: {
                SecondScreenView secondScreenView = this.view;
                // Posting queues the OverlayTask on the view's message queue, so it runs later on
                // the UI thread rather than inside this call.
                secondScreenView.post(new OverlayTask(secondScreenView, 0));
                return Unit.INSTANCE;
            }
            case 2: {
                SecondScreenView secondScreenView = this.view;
                secondScreenView.post(new OverlayTask(secondScreenView, 1));
                return Unit.INSTANCE;
            }
            case 5:
                // Variant 5 is the view's resetSequence, run before each display start.
                this.view.surfaceCallback.resetSequence();
                return Unit.INSTANCE;
            case 3:
                this.view.setTrackpadMode(true, true);
                return Unit.INSTANCE;
            // Any variant not matched above, 4 included, turns trackpad mode off, with the same
            // second argument as variant 3.
            default:
                this.view.setTrackpadMode(false, true);
                return Unit.INSTANCE;
        }
    }
}
