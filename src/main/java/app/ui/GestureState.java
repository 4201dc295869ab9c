/*
 * Plain mutable holder for a gesture's start, current and delta coordinates and its pointer ids,
 * which start as an empty set.
 */
package app.ui;

import java.util.Set;

import kotlin.collections.EmptySet;

public final class GestureState {
    public float currentX;
    public float currentY;
    public float deltaX;
    public float deltaY;
    public Set pointerIds = EmptySet.INSTANCE;
    public float startX;
    public float startY;

    /**
     * True when X moves past 1e-4 and Y stays within it; (0.5, 0.00005) is true, while (0.5,
     * 0.001) is false.
     */
    public static boolean isSingleAxisMove(float deltaX, float deltaY) {
        return Math.abs(deltaX) > 1.0E-4f && Math.abs(deltaY) <= 1.0E-4f;
    }
}
