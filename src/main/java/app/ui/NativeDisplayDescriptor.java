/*
 * An immutable value describing a display to stream: pixel size, scale, frame rate, logical size,
 * orientation and an optional device model. It is compared and hashed field by field.
 * MainActivityTask gets one from SecondScreenView.computeStreamConfig and sends it with the
 * "start" display-control request.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class NativeDisplayDescriptor {
    public final int width;
    public final int height;
    public final float scaleFactor;
    public final int framerate;
    public final int logicalWidth;
    public final int logicalHeight;
    public final String orientation;
    public final String deviceModel;

    public NativeDisplayDescriptor(int width, int height, float scaleFactor, int framerate, int logicalWidth, int logicalHeight, String orientation, String deviceModel) {
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
        this.framerate = framerate;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.orientation = orientation;
        this.deviceModel = deviceModel;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeDisplayDescriptor)) return false;
        final NativeDisplayDescriptor other = (NativeDisplayDescriptor) o;
        if (this.width != other.width) return false;
        if (this.height != other.height) return false;
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f. This
        // matches the floatToIntBits used in hashCode, so equal objects hash equally.
        if (Float.compare(this.scaleFactor, other.scaleFactor) != 0) return false;
        if (this.framerate != other.framerate) return false;
        if (this.logicalWidth != other.logicalWidth) return false;
        if (this.logicalHeight != other.logicalHeight) return false;
        if (!Intrinsics.areEqual(this.orientation, other.orientation)) return false;
        if (!Intrinsics.areEqual(this.deviceModel, other.deviceModel)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier hash: width 2 and height 3 give 31 × 2 + 3 = 65 before the remaining
        // fields are folded in.
        int result = width;
        result = 31 * result + height;
        result = 31 * result + Float.floatToIntBits(this.scaleFactor);
        result = 31 * result + framerate;
        result = 31 * result + logicalWidth;
        result = 31 * result + logicalHeight;
        // orientation is dereferenced, so it must be non-null. deviceModel may be null, and then
        // it contributes 0.
        result = 31 * result + orientation.hashCode();
        result = 31 * result + (deviceModel == null ? 0 : deviceModel.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "NativeDisplayDescriptor(width=" + width + ", height=" + height + ", scaleFactor=" + scaleFactor + ", framerate=" + framerate + ", logicalWidth=" + logicalWidth + ", logicalHeight=" + logicalHeight + ", orientation=" + orientation + ", deviceModel=" + deviceModel + ")";
    }
}
