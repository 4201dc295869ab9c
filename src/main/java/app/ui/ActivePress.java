/*
 * Pairs a pressed key string with the PressRepeater that repeats it while held; PressTouchListener
 * stores one per touched view in the keypad's activePresses map. Equality and hashing cover both
 * fields, so two records match only when key and repeater are equal.
 */
package app.ui;

import app.input.PressRepeater;

import kotlin.jvm.internal.Intrinsics;

public final class ActivePress {
    public final String key;
    public final PressRepeater repeater;

    public ActivePress(String key, PressRepeater repeater) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.repeater = repeater;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ActivePress)) return false;
        ActivePress activePress = (ActivePress) obj;
        if (Intrinsics.areEqual(this.key, activePress.key) && this.repeater.equals(activePress.repeater)) return true;
        return false;
    }

    public final int hashCode() {
        return this.repeater.hashCode() + (this.key.hashCode() * 31);
    }

    public final String toString() {
        return "ActivePress(key=" + this.key + ", repeat=" + this.repeater + ")";
    }
}
