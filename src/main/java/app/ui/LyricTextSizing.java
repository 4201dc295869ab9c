/*
 * Immutable value holding a minimum and maximum text size in sp, with equality based on both
 * fields.
 */
package app.ui;

public final class LyricTextSizing {

    public final int minimumSp;

    public final int maximumSp;

    public LyricTextSizing(int minimumSp, int maximumSp) {
        this.minimumSp = minimumSp;
        this.maximumSp = maximumSp;
    }

    @Override
    public final boolean equals(Object obj) {
        // An identical reference skips the field checks and counts as equal.
        if (this != obj) {
            if (!(obj instanceof LyricTextSizing)) {
                return false;
            }
            LyricTextSizing other = (LyricTextSizing) obj;
            if (this.minimumSp != other.minimumSp || this.maximumSp != other.maximumSp) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: minimum 12 and maximum 24 give (38,161 + 12) × 31 + 24 = 1,183,387.
        return (38161 + this.minimumSp) * 31 + this.maximumSp;
    }

    @Override
    public final String toString() {
        // `autoSize=true` is fixed text, not a field.
        return "LyricTextSizing(autoSize=true, minimumSp=" + this.minimumSp + ", maximumSp=" + this.maximumSp + ")";
    }
}
