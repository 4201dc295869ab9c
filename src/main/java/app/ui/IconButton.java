/*
 * Clickable custom view that draws one named icon centred in its bounds, optionally on a white
 * filled circle, in which case the icon is drawn black instead of white. Clicks run the supplied
 * Function0 through CallbackClickListener, and setIconId swaps the icon and triggers a redraw. The
 * icon drawing itself is handed to the StateHolder kept in paints.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.core.StateHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class IconButton extends View {
    public final boolean filled;
    public final StateHolder paints;
    public String iconId;

    public IconButton(Context context, String iconId, boolean filled, String contentDescription, Function0 action) {
        super(context);
        this.filled = filled;
        this.paints = new StateHolder(14);
        this.iconId = iconId;
        setContentDescription(contentDescription);
        UiStyle.makeClickable(this);
        setOnClickListener(new CallbackClickListener(action, 1));
    }

    public final String getIconId() {
        return this.iconId;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        boolean tablet = UiStyle.isTablet(context);
        boolean filled = this.filled;
        // Size is capped by both view dimensions and a dp limit: filled buttons 96 dp on tablets
        // and 78 dp otherwise, plain ones 72 and 58 dp.
        float size = Math.min(getWidth(), Math.min(getHeight(), UiStyle.viewDpToPx(this, filled ? tablet ? 96 : 78 : tablet ? 72 : 58)));
        StateHolder paints = this.paints;
        if (filled) {
            Paint paint = (Paint) paints.secondary;
            paint.setColor(-1);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, 0.5f * size, paint);
        }
        float iconSize = 0.8f * size;
        if (!filled) {
            String iconId = this.iconId;
            // These four icons lose only 8 dp in total, others 18 dp; with size 58 px and
            // viewDpToPx giving 8 and 18 px, close draws at 50 px and other plain icons at 40 px.
            if (Intrinsics.areEqual(iconId, "lyrics") || Intrinsics.areEqual(iconId, "close") || Intrinsics.areEqual(iconId, "collapse") || Intrinsics.areEqual(iconId, "keyboard")) {
                iconSize = size - UiStyle.viewDpToPx(this, 8);
            } else {
                iconSize = size - UiStyle.viewDpToPx(this, 18);
            }
            // Clamped so a very small view never gets an inverted rectangle.
            if (iconSize < 0.0f) {
                iconSize = 0.0f;
            }
        }
        float halfSize = iconSize / 2.0f;
        paints.drawIcon(canvas, new RectF((getWidth() / 2.0f) - halfSize, (getHeight() / 2.0f) - halfSize, (getWidth() / 2.0f) + halfSize, (getHeight() / 2.0f) + halfSize), this.iconId, filled ? -16777216 : -1);
    }

    public final void setIconId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.iconId = value;
        invalidate();
    }
}
