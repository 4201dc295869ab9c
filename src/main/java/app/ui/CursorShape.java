/*
 * An immutable value pairing a cursor bitmap with its hotspot and frame size. Two shapes are equal
 * only when all five fields match, and the hash is built from the same five fields.
 */
package app.ui;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class CursorShape {
    public final Bitmap bitmap;
    /**
     * The hotspot and frame sizes are stored exactly as given, with no check against the bitmap's
     * real size.
     */
    public final int hotspotX;
    public final int hotspotY;
    public final int frameWidth;
    public final int frameHeight;

    public CursorShape(Bitmap bitmap, int hotspotX, int hotspotY, int frameWidth, int frameHeight) {
        this.bitmap = bitmap;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with multiplier 31. Because bitmap.hashCode() is
        // called directly, bitmap must be non-null here, even though equals would accept a null
        // bitmap.
        return (((((((this.bitmap.hashCode() * 31) + this.hotspotX) * 31) + this.hotspotY) * 31) + this.frameWidth) * 31) + this.frameHeight;
    }

    public String toString() {
        return "CursorShape(bitmap=" + this.bitmap + ", hotspotX=" + this.hotspotX + ", hotspotY=" + this.hotspotY + ", frameWidth=" + this.frameWidth + ", frameHeight=" + this.frameHeight + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CursorShape)) {
            return false;
        }
        CursorShape cursorShape = (CursorShape) obj;
        // The bitmap is compared with Intrinsics.areEqual, which allows null on both sides. The
        // four ints are compared by value.
        return Intrinsics.areEqual(this.bitmap, cursorShape.bitmap) && this.hotspotX == cursorShape.hotspotX && this.hotspotY == cursorShape.hotspotY && this.frameWidth == cursorShape.frameWidth && this.frameHeight == cursorShape.frameHeight;
    }
}
