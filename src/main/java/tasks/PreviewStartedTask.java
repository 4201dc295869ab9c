package tasks;

import android.os.Handler;

import app.ui.CameraController;
import app.ui.ResultPoster;

/**
 * The camera encoder's drain loop, posted on the camera worker once the preview has started. Each
 * run hands the encoded output to the packet sink (CameraController.drainOutput) and reposts
 * itself, for as long as the preview runs and no newer camera request has been made. An encoder
 * failure releases the camera and reports the error on the main thread, tagged with this request,
 * the same way a failed start does.
 */
public final class PreviewStartedTask implements Runnable {
    /**
     * Pause between drains. drainOutput never blocks, and the worker also delivers the preview
     * frames, so the loop yields between passes; 5 ms is well under one frame at 30 fps.
     */
    public static final long DRAIN_INTERVAL_MS = 5L;

    public final CameraController controller;
    public final int generation;
    public final Handler handler;

    public PreviewStartedTask(CameraController controller, int generation, Handler handler) {
        this.controller = controller;
        this.generation = generation;
        this.handler = handler;
    }

    @Override
    public final void run() {
        CameraController controller = this.controller;
        // A newer request, a release or a handler that is no longer the worker ends the loop.
        if (controller.requestCount.get() != this.generation || !controller.previewRunning
                || controller.workerHandler != this.handler) {
            return;
        }
        try {
            CameraController.drainOutput(controller);
        } catch (Exception exception) {
            controller.release();
            controller.mainHandler.post(new ResultPoster(controller, this.generation, exception, 0));
            return;
        }
        this.handler.postDelayed(this, DRAIN_INTERVAL_MS);
    }
}
