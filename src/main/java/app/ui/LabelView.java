package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import app.core.StateHolder;
import kotlin.jvm.internal.Intrinsics;

/**
 * Draws the named icon over the full view bounds with no inset, unlike the 16% inset MonitorView
 * applies.
 */
public final class LabelView extends View {
    public final StateHolder renderer;
    public final String iconName;

    public LabelView(Context context, String iconName) {
        super(context);
        this.iconName = iconName;
        this.renderer = new StateHolder(14);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        this.renderer.drawIcon(canvas, new RectF(0.0f, 0.0f, getWidth(), getHeight()), this.iconName, -1);
    }
}
