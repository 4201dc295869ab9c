package app.ui;

import android.content.Context;
import android.view.View;

/**
 * Size helpers under the name KeyboardView and DesktopClient.kt call them by; the work is UiStyle's.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    /** dp converted to whole pixels with the view's display density (UiStyle.viewDpToPx). */
    public static int dp(View view, int dp) {
        return UiStyle.viewDpToPx(view, dp);
    }

    /**
     * A tablet-sized screen: smallest width of at least 600 dp, the same in both orientations
     * (UiStyle.isTablet).
     */
    public static boolean isLargeScreen(Context context) {
        return UiStyle.isTablet(context);
    }
}
