/*
 * Immutable rectangle given by left, top, width and height, with equality, hashing and a string
 * form over all four fields.
 */
package app.ui;

public final class KeyFrame {
    public final int height;
    public final int left;
    public final int top;
    public final int width;

    public KeyFrame(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyFrame)) {
            return false;
        }
        KeyFrame keyFrame = (KeyFrame) obj;
        if (this.left != keyFrame.left) {
            return false;
        }
        if (this.top != keyFrame.top) {
            return false;
        }
        if (this.width != keyFrame.width) {
            return false;
        }
        return this.height == keyFrame.height;
    }

    @Override
    public int hashCode() {
        // Fields are folded with multiplier 31; for example left 1, top 2, width 3 and height 4
        // give ((1·31+2)·31+3)·31+4 = 31810.
        return (((((this.left * 31) + this.top) * 31) + this.width) * 31) + this.height;
    }

    @Override
    public String toString() {
        return "KeyFrame(left=" + this.left + ", top=" + this.top + ", width=" + this.width + ", height=" + this.height + ")";
    }
}
