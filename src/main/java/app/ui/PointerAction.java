/*
 * Describes one pointer's binding to a control: its kind, key, origin and control rectangle, plus
 * mutable tracking state (maximum, dpadKeys, clickActive) that starts at zero, empty and false.
 * The constructor takes a bit mask that replaces chosen arguments with defaults. equals and
 * hashCode cover the mutable fields too, so changing them while the object sits in a hash set or
 * serves as a map key loses it there.
 */
package app.ui;

import android.graphics.RectF;

import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class PointerAction {
    public final ControlKind kind;
    public final String key;
    public final float originX;
    public final float originY;
    /**
     * maximum starts at 0 and can change after construction.
     */
    public float maximum;
    /**
     * This is a raw Set that starts as Kotlin's shared EmptySet.
     */
    public Set dpadKeys;
    public boolean clickActive;
    public final RectF controlRect;

    public PointerAction(ControlKind kind, String key, float originX, float originY, RectF controlRect, int defaultsMask) {
        // Bits of the mask select defaults for omitted arguments
        String keyOrDefault = (defaultsMask & 2) != 0 ? "" : key;
        // Mask bits: 2 sets key to "", 4 sets originX to 0, 8 sets originY to 0, 128 sets
        // controlRect to null. For example, a mask of 6 keeps the given origin Y and rect but
        // empties the key and zeroes origin X.
        originX = (defaultsMask & 4) != 0 ? 0.0f : originX;
        originY = (defaultsMask & 8) != 0 ? 0.0f : originY;
        controlRect = (defaultsMask & 128) != 0 ? null : controlRect;
        this.kind = kind;
        this.key = keyOrDefault;
        this.originX = originX;
        this.originY = originY;
        this.maximum = 0.0f;
        this.dpadKeys = EmptySet.INSTANCE;
        this.clickActive = false;
        this.controlRect = controlRect;
    }

    @Override
    public int hashCode() {
        // The key is folded in by StringMixer.hashMix, starting from the kind's hash × 31. Then
        // each later field is added and multiplied by 31.
        int keyHash = StringMixer.hashMix(this.key, this.kind.hashCode() * 31, 31);
        int originXHash = (keyHash + Float.floatToIntBits(this.originX)) * 31;
        int originYHash = (originXHash + Float.floatToIntBits(this.originY)) * 31;
        // clickActive contributes 1231 or 1237, the same values Boolean.hashCode uses.
        int stateHash = (((((originYHash + Float.floatToIntBits(this.maximum)) * 31) + this.dpadKeys.hashCode()) * 31) + (this.clickActive ? 1231 : 1237)) * 31;
        RectF controlRect = this.controlRect;
        return stateHash + (controlRect == null ? 0 : controlRect.hashCode());
    }

    public String toString() {
        return "PointerAction(kind=" + this.kind + ", key=" + this.key + ", originX=" + this.originX + ", originY=" + this.originY + ", maximum=" + this.maximum + ", dpadKeys=" + this.dpadKeys + ", clickActive=" + this.clickActive + ", controlRect=" + this.controlRect + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointerAction)) {
            return false;
        }
        PointerAction other = (PointerAction) obj;
        // key is compared with equals, so it must be non-null. Only mask bit 2 guarantees a
        // non-null key.
        return this.kind == other.kind && this.key.equals(other.key) && Float.compare(this.originX, other.originX) == 0 && Float.compare(this.originY, other.originY) == 0 && Float.compare(this.maximum, other.maximum) == 0 && this.dpadKeys.equals(other.dpadKeys) && this.clickActive == other.clickActive && Intrinsics.areEqual(this.controlRect, other.controlRect);
    }
}
