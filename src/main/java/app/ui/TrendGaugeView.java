/*
 * Card that draws a title, a current value, a subtitle and a small line chart of recent readings.
 * setReading updates the text and appends a reading clamped to 0..1, keeping at most the newest
 * 48. onDraw plots those fractions from the bottom (0) to the top (1) of the chart area, with a
 * translucent fill under the line. All sizes are in dp and are larger on tablets.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import animation.DiscoveryProtocol;
import androidx.core.graphics.ColorUtils;
import kotlin.ranges.RangesKt;
import com.ralvovan.controlpad.MainActivity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

public final class TrendGaugeView extends View {
    public final int accentColor;
    /**
     * Readings stored as Floats from 0 to 1, oldest first; only setReading fills it.
     */
    public final ArrayDeque history;
    public final Paint paint;
    public String subtitle;
    public final String title;
    public String value;

    public TrendGaugeView(MainActivity mainActivity, String title, int accentColor) {
        super(mainActivity);
        this.title = title;
        this.accentColor = accentColor;
        this.history = new ArrayDeque();
        // The one paint is reused for every shape, so each draw
        // sets its own style and colour first.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.value = "--";
        this.subtitle = "Waiting";
        setBackground(UiStyle.createCardBackground(this));
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        boolean tablet = UiStyle.isTablet(context);
        // Text and chart are inset 16 dp from each side on tablets and 10 dp otherwise.
        float left = UiStyle.viewDpToPx(this, tablet ? 16 : 10);
        float right = ((float) getWidth()) - UiStyle.viewDpToPx(this, tablet ? 16 : 10);
        Paint.Align align = Paint.Align.LEFT;
        Paint paint = this.paint;
        paint.setTextAlign(align);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.getTypeface(context2));
        paint.setTextSize(UiStyle.viewDpToPx(this, tablet ? 15 : 11));
        paint.setColor(Color.rgb(141, 147, 148));
        canvas.drawText(this.title, left, UiStyle.viewDpToPx(this, tablet ? 32 : 24), paint);
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.getTypeface(context3));
        paint.setTextSize(UiStyle.viewDpToPx(this, tablet ? 36 : 24));
        paint.setColor(Color.WHITE);
        canvas.drawText(this.value, left, UiStyle.viewDpToPx(this, tablet ? 70 : 51), paint);
        Context context4 = getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.getTypeface(context4));
        paint.setTextSize(UiStyle.viewDpToPx(this, tablet ? 14 : 10));
        paint.setColor(Color.rgb(141, 147, 148));
        canvas.drawText(this.subtitle, left, UiStyle.viewDpToPx(this, tablet ? 92 : 68), paint);
        // The chart box runs from below the subtitle down to a small bottom margin. It is filled
        // first, while the paint is still in fill style.
        float chartTop = UiStyle.viewDpToPx(this, tablet ? 108 : 77);
        float chartBottom = ((float) getHeight()) - UiStyle.viewDpToPx(this, tablet ? 14 : 9);
        float chartRadius = UiStyle.viewDpToPx(this, tablet ? 14 : 10);
        paint.setColor(UiStyle.backgroundDark);
        canvas.drawRoundRect(new RectF(left, chartTop, right, chartBottom), chartRadius, chartRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiStyle.viewDpToPx(this, 1));
        paint.setColor(UiStyle.cardBorder);
        // Three grid lines split the box into quarters; a box from 100 to 300 gets lines at 150,
        // 200 and 250.
        Iterator it = CollectionsKt.listOf(new Float[]{Float.valueOf(0.25f), Float.valueOf(0.5f), Float.valueOf(0.75f)}).iterator();
        while (it.hasNext()) {
            float gridY = (((Number) it.next()).floatValue() * (chartBottom - chartTop)) + chartTop;
            canvas.drawLine(left, gridY, right, gridY, paint);
        }
        ArrayDeque arrayDeque = this.history;
        AbstractList points = arrayDeque;
        // With no readings, a single 0 is used so the plotting code always has at least one point.
        if (arrayDeque.isEmpty()) {
            points = CollectionsKt.arrayListOf(new Float[]{Float.valueOf(0.0f)});
        }
        List readings = CollectionsKt.toList(points);
        // The plot area is inset 8 dp horizontally and 10 dp vertically inside the box.
        float plotLeft = left + UiStyle.viewDpToPx(this, 8);
        float plotRight = right - UiStyle.viewDpToPx(this, 8);
        float plotTop = chartTop + UiStyle.viewDpToPx(this, 10);
        float plotBottom = chartBottom - UiStyle.viewDpToPx(this, 10);
        Path linePath = new Path();
        Path fillPath = new Path();
        int index = 0;
        for (Object o : readings) {
            int next = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Float point = (Float) o;
            float x;
            // Points are spread evenly: with plotLeft 0, plotRight 100 and 5 readings, index 2
            // lands at x 50. A lone reading sits at plotLeft.
            if (readings.size() > 1) {
                x = (plotRight - plotLeft) * index / (readings.size() - 1) + plotLeft;
            } else {
                x = plotLeft;
            }
            float range = plotBottom - plotTop;
            // A fraction rises from the bottom: with plotTop 10 and plotBottom 110, 0.25 gives y
            // 85 and 1 gives y 10.
            float y = plotBottom - point * range;
            if (index == 0) {
                linePath.moveTo(x, y);
                // The fill outline starts on the baseline under the first point and then follows
                // the line.
                fillPath.moveTo(x, plotBottom);
            } else {
                linePath.lineTo(x, y);
            }
            fillPath.lineTo(x, y);
            index = next;
        }
        // Dropping back to the baseline at the last x and closing the path encloses the area under
        // the line.
        fillPath.lineTo(readings.size() > 1 ? plotRight : plotLeft, plotBottom);
        fillPath.close();
        Paint.Style style = Paint.Style.FILL;
        paint.setStyle(style);
        // The fill uses the accent colour at alpha 41 of 255 so the line stays visible above it.
        paint.setColor(ColorUtils.setAlphaComponent(this.accentColor, 41));
        canvas.drawPath(fillPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiStyle.viewDpToPx(this, 3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(this.accentColor);
        canvas.drawPath(linePath, paint);
        // Style is reset to fill because the next onDraw draws its text and chart box without
        // setting it.
        paint.setStyle(style);
    }

    public final void setReading(String value, String subtitle, float fraction) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        this.value = value;
        this.subtitle = subtitle;
        ArrayDeque arrayDeque = this.history;
        // Values outside 0..1 are clamped: 1.3 is stored as 1.0 and -0.2 as 0.0.
        arrayDeque.addLast(RangesKt.coerceIn(fraction, 0.0f, 1.0f));
        // Only the newest 48 readings are kept; the oldest is dropped first.
        while (arrayDeque.getSize() > 48) {
            arrayDeque.removeFirst();
        }
        invalidate();
    }
}
