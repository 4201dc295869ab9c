package app.ui;

import android.graphics.RectF;

import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

/**
 * maximum, dpadKeys, clickActive and controlRect all take part in equals and hashCode but can
 * change. Mutate them only while the object is not a hashed key.
 */
public final class PointerAction {
    public final ControlKind kind;
    public final String key;
    public final float originX;
    public final float originY;
    public float maximum;
    public Set dpadKeys;
    public boolean clickActive;
    public final RectF controlRect;

    public PointerAction(ControlKind controlKind, String str, float f, float f2, RectF rectF, int i) {
        // Bits of the mask select defaults for omitted arguments
        String str2 = (i & 2) != 0 ? "" : str;
        f = (i & 4) != 0 ? 0.0f : f;
        f2 = (i & 8) != 0 ? 0.0f : f2;
        rectF = (i & 128) != 0 ? null : rectF;
        this.kind = controlKind;
        this.key = str2;
        this.originX = f;
        this.originY = f2;
        // Mutable fields always start at 0, an empty set and false.
        this.maximum = 0.0f;
        this.dpadKeys = EmptySet.INSTANCE;
        this.clickActive = false;
        this.controlRect = rectF;
    }

    @Override
    public int hashCode() {
        int iHashCode = StringMixer.hashMix(this.key, this.kind.hashCode() * 31, 31);
        int iFloatToIntBits = (iHashCode + Float.floatToIntBits(this.originX)) * 31;
        int iFloatToIntBits2 = (iFloatToIntBits + Float.floatToIntBits(this.originY)) * 31;
        int iHashCode2 = (((((iFloatToIntBits2 + Float.floatToIntBits(this.maximum)) * 31) + this.dpadKeys.hashCode()) * 31) + (this.clickActive ? 1231 : 1237)) * 31;
        RectF rectF = this.controlRect;
        return iHashCode2 + (rectF == null ? 0 : rectF.hashCode());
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
        PointerAction pointerAction = (PointerAction) obj;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        return this.kind == pointerAction.kind && this.key.equals(pointerAction.key) && Float.compare(this.originX, pointerAction.originX) == 0 && Float.compare(this.originY, pointerAction.originY) == 0 && Float.compare(this.maximum, pointerAction.maximum) == 0 && this.dpadKeys.equals(pointerAction.dpadKeys) && this.clickActive == pointerAction.clickActive && Intrinsics.areEqual(this.controlRect, pointerAction.controlRect);
    }
}
