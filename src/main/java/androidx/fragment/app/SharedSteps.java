package androidx.fragment.app;

import android.graphics.RectF;

/**
 * The app's shared arithmetic and string steps, outlined into one class: a point at a fraction of
 * a rectangle, and the concatenations that messages and toString use.
 */
public final class SharedSteps {
    private SharedSteps() {
    }

    // The x at fraction f of bounds' width, from left.
    public static float xAtFraction(RectF bounds, float f, float left) {
        return bounds.width() * f + left;
    }

    // The y at fraction f of bounds' height, from top.
    public static float yAtFraction(RectF bounds, float f, float top) {
        return bounds.height() * f + top;
    }

    public static String concat(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String appendAndBuild(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
