/*
 * An immutable four-float value (w, x, y, z) with no normalization or range check. Equality and
 * hashing both use each float's bit pattern.
 */
package app.ui;

public final class SteeringQuaternion {
    public final float w;
    public final float x;
    public final float y;
    public final float z;

    public SteeringQuaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int hashCode() {
        // The floats are folded in w, x, y, z order with multiplier 31. This stays consistent with
        // equals because both work from the float bits.
        return (((((Float.floatToIntBits(this.w) * 31) + Float.floatToIntBits(this.x)) * 31) + Float.floatToIntBits(this.y)) * 31) + Float.floatToIntBits(this.z);
    }

    public String toString() {
        return "SteeringQuaternion(w=" + this.w + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SteeringQuaternion)) {
            return false;
        }
        SteeringQuaternion steeringQuaternion = (SteeringQuaternion) obj;
        // Float.compare treats -0.0 and 0.0 as different and NaN as equal to NaN. A quaternion
        // holding NaN is therefore equal to itself.
        return Float.compare(this.w, steeringQuaternion.w) == 0 && Float.compare(this.x, steeringQuaternion.x) == 0 && Float.compare(this.y, steeringQuaternion.y) == 0 && Float.compare(this.z, steeringQuaternion.z) == 0;
    }
}
