package compat;

import android.view.WindowManager;

/** Wrapper for LayoutParams.preferredDisplayModeId (API 23); callers check the version. */
public final class WindowUtils {
    private WindowUtils() {
    }

    /** Asks for the display mode modeId while the window is shown; 0 lets the system choose. */
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        params.preferredDisplayModeId = modeId;
    }
}
