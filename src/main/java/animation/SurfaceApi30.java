package animation;

import android.view.Surface;

/** API outline (API 30): asks the display to run at the decoder's frame rate. */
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
