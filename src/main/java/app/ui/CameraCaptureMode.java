/*
 * Immutable description of one camera capture format: a position string, a width and height, and a
 * list of frame rates, with value equality over all four.
 */
package app.ui;

import java.util.List;

public final class CameraCaptureMode {
    public final int height;
    public final String position;
    public final List frameRates;
    public final int width;

    public CameraCaptureMode(String position, int width, int height, List frameRates) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.frameRates = frameRates;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CameraCaptureMode) {
                CameraCaptureMode cameraCaptureMode = (CameraCaptureMode) obj;
                // frameRates is compared with List.equals, so the same rates in a different order
                // make two modes unequal.
                if (this.position.equals(cameraCaptureMode.position) && this.width == cameraCaptureMode.width && this.height == cameraCaptureMode.height && this.frameRates.equals(cameraCaptureMode.frameRates)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds position, width, height and frameRates with factor 31, then multiplies by 31 twice
        // more, adding 0 each time; toString likewise always prints lensId and lensLabel as fixed
        // null text.
        return ((((this.frameRates.hashCode() + ((((this.position.hashCode() * 31) + this.width) * 31) + this.height) * 31) * 31) + 0) * 31) + 0;
    }

    public final String toString() {
        return "CameraCaptureMode(position=" + this.position + ", width=" + this.width + ", height=" + this.height + ", frameRates=" + this.frameRates + ", lensId=null, lensLabel=null)";
    }
}
