/*
 * Applies a new video size to a SecondScreenDecoder. It does nothing when the size is unchanged.
 * Otherwise it stores the size and, if the decoder is configured, releases it and configures it
 * again at the new dimensions.
 */
package app.ui;

public final class SizeUpdater implements Runnable {
    public final int newHeight;
    public final int newWidth;
    public final SecondScreenDecoder target;

    public SizeUpdater(SecondScreenDecoder secondScreenDecoder, int width, int height) {
        this.target = secondScreenDecoder;
        this.newWidth = width;
        this.newHeight = height;
    }

    @Override
    public final void run() {
        SecondScreenDecoder secondScreenDecoder = this.target;
        int width = this.newWidth;
        int height = this.newHeight;
        // For example, going from 1920×1080 to 1920×1080 returns here and avoids restarting the
        // decoder.
        if (secondScreenDecoder.videoWidth == width && secondScreenDecoder.videoHeight == height) {
            return;
        }
        secondScreenDecoder.videoWidth = width;
        secondScreenDecoder.videoHeight = height;
        // An unconfigured decoder only records the size; SurfaceUpdater's configure call later
        // reads these stored fields.
        if (secondScreenDecoder.configured) {
            secondScreenDecoder.releaseDecoder();
            secondScreenDecoder.configure(secondScreenDecoder.videoWidth, secondScreenDecoder.videoHeight);
        }
    }
}
