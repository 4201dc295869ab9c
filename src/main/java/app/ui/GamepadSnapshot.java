package app.ui;

import java.util.Collections;
import java.util.Set;

/**
 * The last gamepad state that went to the desktop (DesktopClient.gamepadState). It is compared with
 * each new state to decide whether the state changed, then overwritten with it.
 */
public final class GamepadSnapshot {
    /**
     * Axes and triggers closer than this count as unchanged. It is below one step of a trigger byte
     * (1/255), so every step a trigger can send still counts as a change.
     */
    public static final float EPSILON = 0.001f;

    public Set<String> buttons = Collections.emptySet();
    public float leftX;
    public float leftY;
    public float rightX;
    public float rightY;
    public float leftTrigger;
    public float rightTrigger;

    /**
     * True when b is a change from a: they differ by more than EPSILON, or exactly one of them is
     * NaN.
     */
    public static boolean differs(float a, float b) {
        if (Float.isNaN(a) || Float.isNaN(b)) {
            return Float.isNaN(a) != Float.isNaN(b);
        }
        return Math.abs(a - b) > EPSILON;
    }
}
