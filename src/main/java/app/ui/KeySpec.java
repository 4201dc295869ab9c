/*
 * Immutable description of one key in a grid layout: its title, the key it sends, column and row,
 * a span of one or two cells each way, and a role. Equality and hashing cover all seven fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class KeySpec {
    public final int column;
    public final int height;
    public final String key;
    public final KeyCategory role;
    public final int row;
    public final String title;
    public final int width;

    // Bits 0x10, 0x20 and 0x40 of flags choose the width, the height and the role.
    public KeySpec(String title, String key, int column, int row, KeyCategory role, int flags) {
        // For example, flags 80 (0x50) set 0x40 and 0x10, so the role becomes NUMBER, width 1 and
        // height 2. Flags 0 keep the given role and give a 2 × 2 span.
        KeyCategory actualRole = (flags & 64) != 0 ? KeyCategory.NUMBER : role;
        int actualWidth = (flags & 16) != 0 ? 1 : 2;
        int actualHeight = (flags & 32) != 0 ? 1 : 2;
        this.title = title;
        this.key = key;
        this.column = column;
        this.row = row;
        this.width = actualWidth;
        this.height = actualHeight;
        this.role = actualRole;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeySpec)) {
            return false;
        }
        KeySpec keySpec = (KeySpec) other;
        return Intrinsics.areEqual(this.title, keySpec.title)
            && Intrinsics.areEqual(this.key, keySpec.key)
            && this.column == keySpec.column
            && this.row == keySpec.row
            && this.width == keySpec.width
            && this.height == keySpec.height
            && this.role == keySpec.role;
    }

    public int hashCode() {
        // The title hash times 31 and the key go through StringMixer.hashMix first. Column, row,
        // width and height are then folded in with multiplier 31, and the role hash is added last.
        return this.role.hashCode() + ((((((((StringMixer.hashMix(this.key, this.title.hashCode() * 31, 31) + this.column) * 31) + this.row) * 31) + this.width) * 31) + this.height) * 31);
    }

    @Override
    public String toString() {
        return "KeySpec(title=" + this.title + ", key=" + this.key + ", column=" + this.column + ", row=" + this.row + ", width=" + this.width + ", height=" + this.height + ", role=" + this.role + ")";
    }
}
