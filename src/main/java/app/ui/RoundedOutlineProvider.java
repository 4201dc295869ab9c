package app.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a deck cell's custom icon to the rounded face that ButtonDrawable paints: the corner radius
 * is 18% of the view's width, like the inner face's.
 */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public static final float CORNER_FRACTION = 0.18f;

    @Override
    public final void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        outline.setRoundRect(0, 0, width, height, width * CORNER_FRACTION);
    }
}
