package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class NormalizedTouchPoint {
    public final int id;
    public final float x;
    public final float y;
    /**
     * pressure may be null. equals and hashCode accept that, and a null pressure adds 0 to the
     * hash.
     */
    public final Float pressure;

    public NormalizedTouchPoint(int i, float f, float f2, Float f3) {
        this.id = i;
        this.x = f;
        this.y = f2;
        this.pressure = f3;
    }

    public int hashCode() {
        // E.g. id 1, x 0, y 0 and a null pressure hash to 29791.
        int iFloatToIntBits = (((Float.floatToIntBits(this.x) + (this.id * 31)) * 31) + Float.floatToIntBits(this.y)) * 31;
        Float f = this.pressure;
        return iFloatToIntBits + (f == null ? 0 : f.hashCode());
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
        NormalizedTouchPoint normalizedTouchPoint = (NormalizedTouchPoint) obj;
        return this.id == normalizedTouchPoint.id && Float.compare(this.x, normalizedTouchPoint.x) == 0 && Float.compare(this.y, normalizedTouchPoint.y) == 0 && Intrinsics.areEqual(this.pressure, normalizedTouchPoint.pressure);
    }
}
