/*
 * A DiscoveryProtocol value holding a pair of key strings, with value equality over both fields.
 */
package app.ui;

import animation.DiscoveryProtocol;

import kotlin.jvm.internal.Intrinsics;

public class FunctionKey extends DiscoveryProtocol {
    public final String systemKey;
    public final String standardKey;

    public FunctionKey(String systemKey, String standardKey) {
        this.systemKey = systemKey;
        this.standardKey = standardKey;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof FunctionKey)) return false;
        final FunctionKey other = (FunctionKey) o;
        if (!Intrinsics.areEqual(this.systemKey, other.systemKey)) return false;
        if (!Intrinsics.areEqual(this.standardKey, other.standardKey)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode is called on both fields directly, so neither may be null here, even though
        // equals accepts nulls. For "a" and "b" the hash is 31 × 97 + 98 = 3105.
        int result = systemKey.hashCode();
        result = 31 * result + standardKey.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Function(systemKey=" + systemKey + ", standardKey=" + standardKey + ")";
    }
}
