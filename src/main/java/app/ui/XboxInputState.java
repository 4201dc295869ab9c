/*
 * Holds one snapshot of gamepad input: the set of pressed buttons, two stick axes each, and two
 * trigger values. Every field is final. equals, hashCode and toString give it value semantics over
 * all seven fields, so two snapshots with the same buttons and readings compare equal.
 */
package app.ui;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class XboxInputState {
    public final Set buttons;
    public final float leftX;
    public final float leftY;
    public final float rightX;
    public final float rightY;
    public final float leftTrigger;
    public final float rightTrigger;

    public XboxInputState(Set buttons, float leftX, float leftY, float rightX, float rightY, float leftTrigger, float rightTrigger) {
        this.buttons = buttons;
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
        this.leftTrigger = leftTrigger;
        this.rightTrigger = rightTrigger;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof XboxInputState)) {
            return false;
        }
        XboxInputState xboxInputState = (XboxInputState)object;
        // Buttons are compared by Set equality, so the order of elements does not matter.
        if (!Intrinsics.areEqual(this.buttons, xboxInputState.buttons)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the floatToIntBits values used in hashCode, so equal states hash alike.
        if (Float.compare(this.leftX, xboxInputState.leftX) != 0) {
            return false;
        }
        if (Float.compare(this.leftY, xboxInputState.leftY) != 0) {
            return false;
        }
        if (Float.compare(this.rightX, xboxInputState.rightX) != 0) {
            return false;
        }
        if (Float.compare(this.rightY, xboxInputState.rightY) != 0) {
            return false;
        }
        if (Float.compare(this.leftTrigger, xboxInputState.leftTrigger) != 0) {
            return false;
        }
        return Float.compare(this.rightTrigger, xboxInputState.rightTrigger) == 0;
    }

    @Override
    public final int hashCode() {
        // Each step adds a field's hash and multiplies by 31, in declaration order, so swapping
        // two axis values changes the result.
        int result = this.buttons.hashCode() * 31;
        result = (Float.floatToIntBits(this.leftX) + result) * 31;
        result = (Float.floatToIntBits(this.leftY) + result) * 31;
        result = (Float.floatToIntBits(this.rightX) + result) * 31;
        result = (Float.floatToIntBits(this.rightY) + result) * 31;
        result = (Float.floatToIntBits(this.leftTrigger) + result) * 31;
        return Float.floatToIntBits(this.rightTrigger) + result;
    }

    @Override
    public final String toString() {
        // Prints the fields in declaration order.
        return "XboxInputState(buttons=" + this.buttons + ", leftX=" + this.leftX + ", leftY=" + this.leftY + ", rightX=" + this.rightX + ", rightY=" + this.rightY
                + ", leftTrigger=" + this.leftTrigger + ", rightTrigger=" + this.rightTrigger + ")";
    }
}
