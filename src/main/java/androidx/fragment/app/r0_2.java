package androidx.fragment.app;

import android.graphics.RectF;

/**
 * The app's shared arithmetic and string steps, outlined into one class: a point at a fraction of
 * a rectangle, and the concatenations that messages and toString use.
 */
public final class r0_2 {
    private r0_2() {
    }

    // The x at fraction f of bounds' width, from left.
    public static float l(RectF bounds, float f, float left) {
        return bounds.width() * f + left;
    }

    // The y at fraction f of bounds' height, from top.
    public static float e(RectF bounds, float f, float top) {
        return bounds.height() * f + top;
    }

    public static String g(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String h(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
