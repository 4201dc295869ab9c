package app.ui;

import animation.DiscoveryProtocol;

import kotlin.jvm.internal.Intrinsics;

/**
 * Key wrapping a single string value; equality and hash use only value, which must be non-null for
 * hashCode.
 */
public class TextKey extends DiscoveryProtocol {
    public final String value;

    public TextKey(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof TextKey)) return false;
        final TextKey other = (TextKey) o;
        if (!Intrinsics.areEqual(this.value, other.value)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return "Key(value=" + value + ")";
    }
}
