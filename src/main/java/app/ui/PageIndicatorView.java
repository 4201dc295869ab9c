/*
 * Draws a centered row of page dots, with the selected dot brighter and larger. The setters keep
 * pageCount at least 1 and selectedPage within 0..pageCount−1, and each setter redraws the view.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.ralvovan.controlpad.MainActivity;

import kotlin.ranges.RangesKt;

public final class PageIndicatorView extends View {
    public int selectedPage;
    /**
     * Flag 1 turns on anti-aliasing.
     */
    public final Paint dotPaint = new Paint(1);
    public int pageCount = 5;
    public float spacingDp = 5.0f;

    public PageIndicatorView(MainActivity activity) {
        super(activity);
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final int getSelectedPage() {
        return this.selectedPage;
    }

    public final float getSpacingDp() {
        return this.spacingDp;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float dotSize = UiStyle.viewDpToPx(this, 8);
        float spacing = this.spacingDp * getResources().getDisplayMetrics().density;
        int count = this.pageCount;
        // Centers the row. For example, at width 200 px and density 1 with 5 dots and 5 dp
        // spacing, the row is 4×5 + 5×8 = 60 px wide, so startX = 70 and the first center is at
        // 74.
        float startX = (getWidth() - ((count - 1) * spacing + count * dotSize)) / 2.0f;
        float radius = dotSize / 2.0f;
        float x = startX + radius;
        float y = getHeight() / 2.0f;
        int dots = this.pageCount;
        for (int i = 0; i < dots; i++) {
            int color = i == this.selectedPage ? -1 : Color.argb(70, 255, 255, 255);
            Paint paint = this.dotPaint;
            paint.setColor(color);
            // The selected dot's radius is 0.58 of the dot size, 4.64 px for an 8 px dot, against
            // 4 px for the others.
            canvas.drawCircle(x, y, i == this.selectedPage ? dotSize * 0.58f : radius, paint);
            x += dotSize + spacing;
        }
    }

    public final void setPageCount(int count) {
        if (count < 1) {
            count = 1;
        }
        this.pageCount = count;
        // Re-clamps the selection, so shrinking from 5 pages to 3 moves page 4 to page 2.
        setSelectedPage(RangesKt.coerceIn(this.selectedPage, 0, count - 1));
        invalidate();
    }

    public final void setSelectedPage(int page) {
        this.selectedPage = RangesKt.coerceIn(page, 0, this.pageCount - 1);
        invalidate();
    }

    public final void setSpacingDp(float spacingDp) {
        this.spacingDp = spacingDp;
        invalidate();
    }
}
