/*
 * An immutable value describing one keyboard key: title, action, width weight, layout role, edge
 * alignment, optional function icon and label, and accessibility title. The constructor takes a
 * bit mask that substitutes defaults for omitted arguments. equals, hashCode and toString cover
 * all eight fields, so equal specs hash alike and print alike.
 */
package app.ui;

import animation.DiscoveryProtocol;
import kotlin.jvm.internal.Intrinsics;

public class KeyboardKeySpec {
    public final String title;

    public final DiscoveryProtocol action;

    public final float weight;

    public final KeyKind layoutRole;

    public final boolean edgeAligned;

    public final SpecialKey functionIcon;

    public final String functionLabel;

    public final String accessibilityTitle;

    /**
     * Mask bits: 4 sets weight to 1.0, 8 sets role STANDARD, 32 and 64 clear the icon and label,
     * and 128 copies title into accessibilityTitle. Example: mask 132 (4 | 128) with weight 2.5
     * stores 1.0 and uses the title for accessibility. The null checks run after these defaults,
     * so a null accessibilityTitle is allowed only when bit 128 is set.
     */
    public KeyboardKeySpec(String title, DiscoveryProtocol action, float weight, KeyKind layoutRole, SpecialKey functionIcon, String functionLabel, String accessibilityTitle, int mask) {
        boolean edgeAligned = false;
        // Bits of mask select the defaults for omitted arguments.
        weight = (mask & 4) != 0 ? 1.0f : weight;
        layoutRole = (mask & 8) != 0 ? KeyKind.STANDARD : layoutRole;
        functionIcon = (mask & 32) != 0 ? null : functionIcon;
        functionLabel = (mask & 64) != 0 ? null : functionLabel;
        accessibilityTitle = (mask & 128) != 0 ? title : accessibilityTitle;
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(accessibilityTitle, "accessibilityTitle");
        // edgeAligned has no parameter of its own. It is true exactly when bit 16 is clear.
        if ((mask & 16) == 0) {
            edgeAligned = true;
        }
        this.title = title;
        this.action = action;
        this.weight = weight;
        this.layoutRole = layoutRole;
        this.edgeAligned = edgeAligned;
        this.functionIcon = functionIcon;
        this.functionLabel = functionLabel;
        this.accessibilityTitle = accessibilityTitle;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof KeyboardKeySpec)) {
            return false;
        }
        KeyboardKeySpec other = (KeyboardKeySpec) object;
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.action, other.action)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, in line with
        // floatToIntBits in hashCode.
        if (Float.compare(this.weight, other.weight) != 0) {
            return false;
        }
        if (this.layoutRole != other.layoutRole) {
            return false;
        }
        if (this.edgeAligned != other.edgeAligned) {
            return false;
        }
        if (this.functionIcon != other.functionIcon) {
            return false;
        }
        if (!Intrinsics.areEqual(this.functionLabel, other.functionLabel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.accessibilityTitle, other.accessibilityTitle)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier hash. action.hashCode is called directly, so action must be
        // non-null here, while a null icon or label adds 0.
        int hashCode = ((this.title.hashCode() * 31) + this.action.hashCode()) * 31;
        float weight = this.weight;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        int partial = (((((((hashCode + Float.floatToIntBits(weight)) * 31) + this.layoutRole.hashCode()) * 31) + (this.edgeAligned ? 1231 : 1237)) * 31) + (this.functionIcon == null ? 0 : this.functionIcon.hashCode())) * 31;
        String functionLabel = this.functionLabel;
        return ((partial + (functionLabel != null ? functionLabel.hashCode() : 0)) * 31) + this.accessibilityTitle.hashCode();
    }

    public final String toString() {
        String title = this.title;
        DiscoveryProtocol action = this.action;
        float weight = this.weight;
        KeyKind layoutRole = this.layoutRole;
        boolean edgeAligned = this.edgeAligned;
        SpecialKey functionIcon = this.functionIcon;
        String functionLabel = this.functionLabel;
        String accessibilityTitle = this.accessibilityTitle;
        // The printed name is "KeySpec", not the class name.
        StringBuilder sb = new StringBuilder("KeySpec(title=");
        sb.append(title);
        sb.append(", action=");
        sb.append(action);
        sb.append(", weight=");
        sb.append(weight);
        sb.append(", layoutRole=");
        sb.append(layoutRole);
        sb.append(", edgeAligned=");
        sb.append(edgeAligned);
        sb.append(", functionIcon=");
        sb.append(functionIcon);
        sb.append(", functionLabel=");
        sb.append(functionLabel);
        sb.append(", accessibilityTitle=");
        sb.append(accessibilityTitle);
        sb.append(")");
        return sb.toString();
    }
}
