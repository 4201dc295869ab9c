/*
 * Preview-frame listener bound to one camera controller and one request generation. A frame is
 * queued only while the preview runs and the generation still matches. A failure while queueing
 * releases the camera and posts the error, with its generation, to the main thread. Afterwards the
 * frame buffer is handed back to the camera so preview can fill it again.
 */
package app.ui;

import android.hardware.Camera;

import animation.DiscoveryProtocol;
import kotlin.ResultKt;

public final class CameraPreviewCallback implements Camera.PreviewCallback {
    public final int generation;
    public final CameraController owner;

    public CameraPreviewCallback(CameraController owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override // android.hardware.Camera.PreviewCallback
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        CameraController cameraController = this.owner;
        int generation = this.generation;
        try {
            // A newer request advances requestCount, so a callback created for an older generation
            // drops its frames; for example, generation 3 is ignored once the count reaches 4.
            if (cameraController.previewRunning && cameraController.requestCount.get() == generation && frame != null) {
                cameraController.queueFrame(frame);
            }
        } catch (Exception e) {
            cameraController.release();
            cameraController.mainHandler.post(new ResultPoster(cameraController, generation, e, 0));
        } finally {
            // Return the frame buffer to the camera so it can be reused.
            if (cameraController.previewRunning && frame != null) {
                try {
                    camera.addCallbackBuffer(frame);
                } catch (Throwable th) {
                    // A failure to return the buffer is wrapped and discarded, so it cannot escape
                    // the preview callback.
                    ResultKt.createFailure(th);
                }
            }
        }
    }
}
