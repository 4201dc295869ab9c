/*
 * Immutable pair of layout flags with value equality over both fields.
 */
package app.ui;

public final class MusicLayoutMode {
    public final boolean compact;
    public final boolean tight;

    public MusicLayoutMode(boolean compact, boolean tight) {
        this.compact = compact;
        this.tight = tight;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MusicLayoutMode)) {
            return false;
        }
        MusicLayoutMode other = (MusicLayoutMode) obj;
        return this.compact == other.compact && this.tight == other.tight;
    }

    @Override
    public final int hashCode() {
        // Uses the Boolean.hashCode values, 1231 for true and 1237 for false; compact true and
        // tight false gives 1231*31+1237 = 39398.
        return ((this.compact ? 1231 : 1237) * 31) + (this.tight ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "MusicLayoutMode(compact=" + this.compact + ", tight=" + this.tight + ")";
    }
}
