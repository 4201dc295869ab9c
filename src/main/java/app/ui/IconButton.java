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
    public String value;

    public IconButton(Context context, String iconId, boolean filled, String contentDescription, Function0 action) {
        super(context);
        this.filled = filled;
        this.paints = new StateHolder(14);
        this.value = iconId;
        setContentDescription(contentDescription);
        UiStyle.makeClickable(this);
        setOnClickListener(new CallbackClickListener(action, 1));
    }

    public final String getIconId() {
        return this.value;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        boolean tablet = UiStyle.isTablet(context);
        boolean filled = this.filled;
        float size = Math.min(getWidth(), Math.min(getHeight(), UiStyle.viewDpToPx(this, filled ? tablet ? 96 : 78 : tablet ? 72 : 58)));
        StateHolder stateHolder = this.paints;
        if (filled) {
            Paint paint = (Paint) stateHolder.secondary;
            paint.setColor(-1);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, 0.5f * size, paint);
        }
        float f = 0.8f * size;
        if (!filled) {
            String str = this.value;
            if (Intrinsics.areEqual(str, "lyrics") || Intrinsics.areEqual(str, "close") || Intrinsics.areEqual(str, "collapse") || Intrinsics.areEqual(str, "keyboard")) {
                f = size - UiStyle.viewDpToPx(this, 8);
            } else {
                f = size - UiStyle.viewDpToPx(this, 18);
            }
            if (f < 0.0f) {
                f = 0.0f;
            }
        }
        float f2 = f / 2.0f;
        stateHolder.drawIcon(canvas, new RectF((getWidth() / 2.0f) - f2, (getHeight() / 2.0f) - f2, (getWidth() / 2.0f) + f2, (getHeight() / 2.0f) + f2), this.value, filled ? -16777216 : -1);
    }

    public final void setIconId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.value = value;
        invalidate();
    }
}
