/*
 * An immutable touch sample made of a pointer id, x and y, and an optional pressure. Equality and
 * hashing compare the floats by their bit patterns, so 0.0f and -0.0f count as different while NaN
 * equals NaN.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class NormalizedTouchPoint {
    public final int id;
    public final float x;
    public final float y;
    /**
     * Pressure is boxed so it can be null when no pressure was given. A null pressure adds 0 to
     * the hash.
     */
    public final Float pressure;

    public NormalizedTouchPoint(int id, float x, float y, Float pressure) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }

    public int hashCode() {
        // x is mixed in together with id × 31 before y. This order differs from the field order
        // but is still consistent with equals.
        int hash = (((Float.floatToIntBits(this.x) + (this.id * 31)) * 31) + Float.floatToIntBits(this.y)) * 31;
        Float pressure = this.pressure;
        return hash + (pressure == null ? 0 : pressure.hashCode());
    }

    public String toString() {
        return "NormalizedTouchPoint(id=" + this.id + ", x=" + this.x + ", y=" + this.y + ", pressure=" + this.pressure + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NormalizedTouchPoint)) {
            return false;
        }
        NormalizedTouchPoint other = (NormalizedTouchPoint) obj;
        // Float.compare matches the floatToIntBits hashing, so equal points always share a hash.
        return this.id == other.id && Float.compare(this.x, other.x) == 0 && Float.compare(this.y, other.y) == 0 && Intrinsics.areEqual(this.pressure, other.pressure);
    }
}
