package compat;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Wrappers for the Second Screen views: each wraps one framework call so that the caller's
 * version check keeps older devices from resolving it.
 */
public final class ViewUtils {
    /** The tracking of the small capitalised labels (in ems); TextView.setLetterSpacing is API 21. */
    public static final float LABEL_LETTER_SPACING = 0.08f;

    private ViewUtils() {
    }

    public static void applyLetterSpacing(TextView textView) {
        textView.setLetterSpacing(LABEL_LETTER_SPACING);
    }

    /**
     * Sets the window brightness override: 0 to 1, or BRIGHTNESS_OVERRIDE_NONE (-1) for the
     * user's setting.
     */
    public static void setScreenBrightness(WindowManager.LayoutParams params, float brightness) {
        params.screenBrightness = brightness;
    }

    // Clips the view's drawing to its outline; View.setClipToOutline is API 21.
    public static void clipToOutline(View view) {
        view.setClipToOutline(true);
    }
}
