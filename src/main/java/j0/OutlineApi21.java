package j0;

import android.graphics.Outline;

/** API 21 helper: Outline.setRoundRect over the whole view. */
public final class OutlineApi21 {
    private OutlineApi21() {
    }

    /** A rounded rectangle from (0, 0) to (width, height) with corner radius radius. */
    public static void setRoundRect(Outline outline, int width, int height, float radius) {
        outline.setRoundRect(0, 0, width, height, radius);
    }
}
