/*
 * A DiscoveryProtocol value wrapping one string; it equals another ModifierKey exactly when the
 * strings are equal.
 */
package app.ui;

import animation.DiscoveryProtocol;

import kotlin.jvm.internal.Intrinsics;

public class ModifierKey extends DiscoveryProtocol {
    public final String value;

    public ModifierKey(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ModifierKey)) return false;
        final ModifierKey other = (ModifierKey) o;
        if (!Intrinsics.areEqual(this.value, other.value)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // value must be non-null here because its hashCode is called directly, although equals
        // tolerates null.
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return "Modifier(value=" + value + ")";
    }
}
