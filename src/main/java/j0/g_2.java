package j0;

import android.graphics.Outline;

/** R8 API outline (API 21): Outline.setRoundRect over the whole view. */
public final class g_2 {
    private g_2() {
    }

    /** A rounded rectangle from (0, 0) to (width, height) with corner radius radius. */
    public static void k(Outline outline, int width, int height, float radius) {
        outline.setRoundRect(0, 0, width, height, radius);
    }
}
