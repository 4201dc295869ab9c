package animation;

import android.view.Surface;

/** Wrapper for the API 31 frame-rate request with a change strategy; callers check the version. */
public final class SurfaceApi31 {
    private SurfaceApi31() {
    }

    /**
     * Like SurfaceApi30.setFrameRate, but the display switches to the rate even when the switch is
     * not seamless: the Second Screen is a full-screen video surface, so one visible mode change
     * at its start is worth a steady high rate (the two-argument call would switch only seamlessly).
     */
    public static void setFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }
}
