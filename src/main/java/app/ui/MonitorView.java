/*
 * A square-ish tile view: a diagonal gradient fill, then a 1 dp border, then the "monitor" icon
 * drawn by StateHolder into an inset box. All colors are fixed when the view is built, so changing
 * the base color means building a new view. The gradient and rectangles are rebuilt on each
 * onDraw, so they follow the current size.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import app.core.StateHolder;
import androidx.core.graphics.ColorUtils;
import com.ralvovan.controlpad.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Rounded gradient tile with a border and the "monitor" icon.
 */
public final class MonitorView extends View {
    public final String iconName;
    public final StateHolder iconRenderer;
    public final Paint paint;
    public final int strokeColor;
    public final int fillBottom;
    public final int fillTop;

    public MonitorView(int baseColor, MainActivity activity) {
        super(activity);
        this.iconName = "monitor";
        this.iconRenderer = new StateHolder(14);
        // All three colors are derived from baseColor once, at construction.
        this.fillTop = ColorUtils.blendARGB(ColorUtils.blendARGB(baseColor, -1, 0.15f), Color.rgb(34, 37, 48), 0.45f);
        // fillTop, set just above, lightens the base 15% toward white (-1) and then moves it 45%
        // toward rgb(34, 37, 48). fillBottom here moves the base 65% toward opaque black
        // (-16777216 is 0xFF000000).
        this.fillBottom = ColorUtils.blendARGB(baseColor, -16777216, 0.65f);
        // The stroke is the base color taken 30% toward white.
        this.strokeColor = ColorUtils.blendARGB(baseColor, -1, 0.3f);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        RectF bounds = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        // The radius comes from the width only: a 200 px wide view gets 47 px corners even if it
        // is taller or shorter.
        float cornerRadius = getWidth() * 0.235f;
        // The gradient runs from the top-left corner to the bottom-right corner and is rebuilt
        // every draw, so a resize is picked up.
        LinearGradient gradient = new LinearGradient(0.0f, 0.0f, getWidth(), getHeight(), this.fillTop, this.fillBottom, Shader.TileMode.CLAMP);
        Paint paint = this.paint;
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The border is 1 dp with no minimum: density 3 gives 3 px, and density 0.75 gives 0.75
        // px.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.0f);
        paint.setColor(this.strokeColor);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        // A 16% inset per side means a 200 px view leaves a 136 px icon box.
        float inset = getWidth() * 0.16f;
        // The inset uses the width on both axes, so a 200 × 100 view gives a 32 px inset and a 136
        // × 36 icon box.
        this.iconRenderer.drawIcon(canvas, new RectF(inset, inset, getWidth() - inset, getHeight() - inset), this.iconName, -1);
    }
}
