package animation;

import android.view.Surface;

/** Wrapper for the API 30 frame-rate hint; callers check the version. */
public final class SurfaceApi30 {
    private SurfaceApi30() {
    }

    /**
     * A rate hint with the default compatibility: the app wants this rate, and the system may pick a
     * display mode whose rate is a multiple of it.
     */
    public static void setFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
