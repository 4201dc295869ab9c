package compat;

import android.view.WindowManager;

/** API outline: LayoutParams.preferredDisplayModeId is API 23. */
public final class WindowUtils {
    private WindowUtils() {
    }

    /** Asks for the display mode modeId while the window is shown; 0 lets the system choose. */
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        params.preferredDisplayModeId = modeId;
    }
}
