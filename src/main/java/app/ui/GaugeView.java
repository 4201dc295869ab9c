/*
 * A card-style gauge view that draws three centered lines (label, value and subtitle) above a
 * horizontal progress bar. update stores new values, clamps progress and requests a redraw; onDraw
 * lays everything out from the view's current height. Below 90dp of height the view uses fixed dp
 * offsets and smaller text; above that, positions scale with height. Tablets get larger text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralvovan.controlpad.MainActivity;

import animation.DiscoveryProtocol;
import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class GaugeView extends View {
    public final String label;
    /**
     * Shown until the first update call.
     */
    public String value = "--";
    public String subtitle = "Waiting";
    public float progress;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. The one Paint is reused for every element, so each draw
     * step sets its own color, typeface and size first.
     */
    public final Paint paint = new Paint(1);

    public GaugeView(MainActivity mainActivity, String label) {
        super(mainActivity);
        this.label = label;
        setBackground(UiStyle.createCardBackground(this));
    }

    public final void update(String value, String subtitle, float progress) {
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        this.value = value;
        this.subtitle = subtitle;
        // Keeps the bar inside its track. Example: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.progress = RangesKt.coerceIn(progress, 0.0f, 1.0f);
        invalidate();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float labelY;
        float valueY;
        float subtitleY;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        boolean tablet = UiStyle.isTablet(context);
        boolean compact = getHeight() < UiStyle.viewDpToPx(this, 90);
        if (compact) {
            labelY = UiStyle.viewDpToPx(this, 12);
        } else {
            // In a tall view the baselines are fractions of the height. Example: at 200px, label,
            // value and subtitle sit at 54, 106 and 142px.
            labelY = getHeight() * 0.27f;
        }
        if (compact) {
            valueY = UiStyle.viewDpToPx(this, 34);
        } else {
            valueY = getHeight() * 0.53f;
        }
        if (compact) {
            subtitleY = UiStyle.viewDpToPx(this, 47);
        } else {
            subtitleY = getHeight() * 0.71f;
        }
        Paint.Align align = Paint.Align.CENTER;
        Paint paint = this.paint;
        paint.setTextAlign(align);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.regularTypeface(context2));
        paint.setColor(Color.rgb(141, 147, 148));
        // The tablet size wins over compact. A compact phone gets 9dp, and a normal phone gets
        // 11dp.
        int labelTextSize = tablet ? 15 : compact ? 9 : 11;
        paint.setTextSize(UiStyle.viewDpToPx(this, labelTextSize));
        canvas.drawText(this.label, getWidth() / 2.0f, labelY, paint);
        paint.setColor(-1);
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.regularTypeface(context3));
        paint.setTextSize(UiStyle.viewDpToPx(this, tablet ? 36 : compact ? 18 : 24));
        canvas.drawText(this.value, getWidth() / 2.0f, valueY, paint);
        paint.setColor(Color.rgb(141, 147, 148));
        Context context4 = getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        paint.setTypeface(DiscoveryProtocol.regularTypeface(context4));
        paint.setTextSize(UiStyle.viewDpToPx(this, tablet ? 14 : compact ? 8 : 10));
        canvas.drawText(this.subtitle, getWidth() / 2.0f, subtitleY, paint);
        float barLeft = UiStyle.viewDpToPx(this, 10);
        float barRight = getWidth() - UiStyle.viewDpToPx(this, 10);
        // The bar sits near the bottom edge and is inset 10dp on both sides. The compact layout
        // makes it thinner and lower.
        float barTop = getHeight() - UiStyle.viewDpToPx(this, compact ? 9 : 16);
        float barBottom = barTop + UiStyle.viewDpToPx(this, compact ? 4 : 6);
        paint.setColor(Color.rgb(75, 82, 82));
        canvas.drawRoundRect(new RectF(barLeft, barTop, barRight, barBottom), UiStyle.viewDpToPx(this, 3), UiStyle.viewDpToPx(this, 3), paint);
        paint.setColor(Color.rgb(167, 25, 31));
        // The red fill spans the same track scaled by progress. Example: a 300px track at progress
        // 0.25 fills 75px from the left.
        canvas.drawRoundRect(new RectF(barLeft, barTop, barLeft + ((barRight - barLeft) * this.progress), barBottom), UiStyle.viewDpToPx(this, 3), UiStyle.viewDpToPx(this, 3), paint);
    }
}
