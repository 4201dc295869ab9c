/*
 * Paints a horizontal fade from transparent to opaque black across the full height. The left 40%
 * of the width stays clear, and the right 60% darkens toward the right edge.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.ralvovan.controlpad.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ShadeView extends View {
    public final Paint paint;

    public ShadeView(MainActivity mainActivity) {
        super(mainActivity);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // On a 500 px wide view the ramp runs from x = 200 to x = 500. CLAMP keeps everything left
        // of 200 transparent.
        Shader gradient = new LinearGradient(getWidth() * 0.4f, 0.0f, getWidth(), 0.0f, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
        Paint paint = this.paint;
        paint.setShader(gradient);
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
        // The shader is rebuilt on each draw and cleared afterwards, so width changes are picked
        // up.
        paint.setShader(null);
    }
}
