/*
 * Value type for a key that yields one string normally and another when shifted; equality and
 * hashing use both strings.
 */
package app.ui;

import animation.DiscoveryProtocol;
import kotlin.jvm.internal.Intrinsics;

public class CharacterKey extends DiscoveryProtocol {
    public final String normal;
    public final String shifted;

    public CharacterKey(String normal, String shifted) {
        this.normal = normal;
        this.shifted = shifted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CharacterKey)) {
            return false;
        }
        CharacterKey otherKey = (CharacterKey) other;
        if (!Intrinsics.areEqual(this.normal, otherKey.normal)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.shifted, otherKey.shifted)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the normal hash plus the shifted hash; for "a" and "A" that is
        // 97*31+65 = 3072. Both fields must be non-null, or hashCode throws NullPointerException.
        return this.shifted.hashCode() + (this.normal.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Character(normal=" + this.normal + ", shifted=" + this.shifted + ")";
    }
}
