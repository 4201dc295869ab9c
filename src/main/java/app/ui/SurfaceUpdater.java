/*
 * Hands a new Surface to a SecondScreenDecoder unless the decoder has been stopped. Kind 0 also
 * requests a frame rate for the surface and configures the decoder at the stored video size. On
 * surfaces after the first it also resumes decoding. Any other kind only stores the surface.
 */
package app.ui;

import android.view.Surface;

public final class SurfaceUpdater implements Runnable {
    public final int kind;
    public final SecondScreenDecoder owner;
    public final Surface surface;

    public SurfaceUpdater(SecondScreenDecoder secondScreenDecoder, Surface surface, int kind) {
        this.kind = kind;
        this.owner = secondScreenDecoder;
        this.surface = surface;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SecondScreenDecoder secondScreenDecoder = this.owner;
                Surface surface = this.surface;
                // Once the decoder is stopped, a late surface is ignored entirely and hadSurface
                // is left unchanged.
                if (secondScreenDecoder.stopped) {
                    return;
                }
                secondScreenDecoder.surface = surface;
                secondScreenDecoder.requestSurfaceRate(surface);
                // The size comes from videoWidth and videoHeight, as last written by SizeUpdater.
                secondScreenDecoder.configure(secondScreenDecoder.videoWidth, secondScreenDecoder.videoHeight);
                // hadSurface becomes true only at the end, so the first kind-0 run never
                // clears releasing or calls decodeListener. Later runs do so only when configure
                // left the decoder configured.
                if (secondScreenDecoder.hadSurface && secondScreenDecoder.configured) {
                    // releasing is cleared before decodeListener runs, so the listener sees the
                    // flag already reset.
                    secondScreenDecoder.releasing.set(false);
                    CanvasTask canvasTask = secondScreenDecoder.decodeListener;
                    if (canvasTask != null) {
                        canvasTask.invoke();
                    }
                }
                secondScreenDecoder.hadSurface = true;
                return;
            default:
                SecondScreenDecoder secondScreenDecoder2 = this.owner;
                Surface surface2 = this.surface;
                if (secondScreenDecoder2.stopped) {
                    return;
                }
                secondScreenDecoder2.surface = surface2;
        }
    }
}
