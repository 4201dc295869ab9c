/*
 * Paints a rounded button tile in up to three passes on one shared Paint: a dark backing, then a
 * diagonal gradient panel only when the icon view is not square, then a border stroke. Each pass
 * sets the shader, style and color it needs. The last step puts the paint back into FILL, which
 * the next draw's backing pass relies on. Every size is taken from the bounds width, so the look
 * scales with the tile.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ButtonDrawable extends Drawable {
    public final LabeledIconView iconView;
    public final int startColor;
    public final int endColor;
    public final int borderColor;
    /**
     * Shared by every pass of every draw call. Shader, style, stroke width and color are changed
     * in place, so any new drawing step must set all four itself.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ButtonDrawable(LabeledIconView iconView, int startColor, int endColor, int borderColor) {
        this.iconView = iconView;
        this.startColor = startColor;
        this.endColor = endColor;
        this.borderColor = borderColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        RectF rectF = new RectF(bounds);
        this.paint.setColor(Color.rgb(14, 16, 23));
        // The corner radius is 23.5% of the width on both axes: a 100 px wide tile gets 23.5 px
        // corners whatever its height.
        canvas.drawRoundRect(rectF, rectF.width() * 0.235f, rectF.width() * 0.235f, this.paint);
        LabeledIconView labeledIconView = this.iconView;
        // The gradient panel appears only when the view's square flag is false. Otherwise only the
        // dark backing and the border are drawn.
        if (!labeledIconView.square) {
            // The panel is inset by 8% of the width on every side: a 100 px tile gives an 8 px
            // inset and an 84 px panel, with corners of 0.18 × 84 ≈ 15.1 px.
            float inset = rectF.width() * 0.08f;
            RectF innerRect = new RectF(rectF);
            innerRect.inset(inset, inset);
            float left = innerRect.left;
            float top = innerRect.top;
            float right = innerRect.right;
            float bottom = innerRect.bottom;
            Paint paint = this.paint;
            paint.setShader(new LinearGradient(left, top, right, bottom, this.startColor, this.endColor, Shader.TileMode.CLAMP));
            float innerRadius = innerRect.width() * 0.18f;
            canvas.drawRoundRect(innerRect, innerRadius, innerRadius, this.paint);
        }
        // The shader must be cleared before the border pass, or the stroke would be painted with
        // the gradient instead of the border color.
        this.paint.setShader(null);
        this.paint.setStyle(Paint.Style.STROKE);
        // The stroke is 0.75 dp with a 1 px floor: density 2 gives 1.5 px, while density 1 gives
        // 0.75, which is raised to 1.
        this.paint.setStrokeWidth(Math.max(1.0f, labeledIconView.getResources().getDisplayMetrics().density * 0.75f));
        // The border color is taken 40% of the way from borderColor toward a fixed grey.
        this.paint.setColor(ColorUtils.blendARGB(this.borderColor, Color.rgb(119, 119, 124), 0.4f));
        canvas.drawRoundRect(rectF, rectF.width() * 0.235f, rectF.width() * 0.235f, this.paint);
        // This restores FILL so the next draw's backing rectangle is filled, not stroked.
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT: the rounded corners leave pixels unpainted, so the
        // drawable is not opaque.
        return -3;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // draw never clears the filter, so it applies to all three passes until it is replaced.
        this.paint.setColorFilter(colorFilter);
    }
}
