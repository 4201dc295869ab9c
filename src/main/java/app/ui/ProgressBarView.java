/*
 * Draws a rounded track across its full width, then a fill in its own color across the fraction
 * given by progress, from 0 to 1; animateTo changes that fraction either at once or through a
 * short animation.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import animation.AnimationInvalidateListener;
import com.ralvovan.controlpad.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ProgressBarView extends View {
    public float progress;
    public final int color;
    public final Paint paint;

    public ProgressBarView(int color, MainActivity activity) {
        super(activity);
        this.color = color;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded ends.
        this.paint = new Paint(1);
    }

    public final float getProgress() {
        return this.progress;
    }

    public final void animateTo(float value, boolean animated) {
        // Out-of-range values are clamped, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        final float target = RangesKt.coerceIn(value, 0.0f, 1.0f);

        // Animates only while attached to a window, from the current progress to the target over
        // 220 ms with deceleration; a detached view takes the value directly and is invalidated.
        if (animated && this.getWindowToken() != null) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.progress, target);
            valueAnimator.setDuration(220L);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new AnimationInvalidateListener(this));
            valueAnimator.start();
        } else {
            this.progress = target;
            this.invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // A radius of half the height gives semicircular ends; with width 200 and progress 0.25
        // the fill is 50 px wide.
        float radius = this.getHeight() / 2.0f;

        this.paint.setColor(Color.rgb(75, 82, 82));
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight()), radius, radius, this.paint);
        this.paint.setColor(this.color);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, this.getWidth() * this.progress, this.getHeight()), radius, radius, this.paint);
    }
}
