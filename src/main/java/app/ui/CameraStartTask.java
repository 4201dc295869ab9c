/*
 * Opens a legacy camera facing the requested way, configures it for streaming and writes the
 * results into the shared controller: flip and torch support, sensor orientation, preview size,
 * fps, capture modes and frame interval. The task first checks that its generation still equals
 * the controller's request count, so a superseded start does nothing. After applying parameters it
 * configures the encoder, attaches the preview texture, queues frame buffers and starts the
 * preview. It then posts a PreviewStartedTask to the callback handler and a PostedTask to the main
 * handler. Any exception calls the controller's release and posts a ResultPoster carrying the
 * exception instead.
 */
package app.ui;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tasks.PreviewStartedTask;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class CameraStartTask implements Runnable {
    public final CameraController owner;
    /**
     * Request number this start belongs to; it is compared with the controller's request count
     * before any work and is passed to the preview callback and the posted tasks.
     */
    public final int generation;
    public final boolean frontFacing;
    public final SurfaceTexture surface;
    public final Handler callbackHandler;
    /**
     * Upper bounds for the preview size; a size outside them is used only by the smallest-size
     * fallback when no valid size fits.
     */
    public final int maxWidth;
    public final int maxHeight;
    /**
     * Desired frame rate in frames per second; it is multiplied by 1000 to compare with the
     * camera's fps ranges, which use that scale.
     */
    public final int targetFps;

    public CameraStartTask(
            CameraController owner,
            int generation,
            boolean frontFacing,
            SurfaceTexture surface,
            Handler callbackHandler,
            int maxWidth,
            int maxHeight,
            int targetFps
    ) {
        this.owner = owner;
        this.generation = generation;
        this.frontFacing = frontFacing;
        this.surface = surface;
        this.callbackHandler = callbackHandler;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.targetFps = targetFps;
    }

    @Override
    public final void run() {
        CameraController controller = owner;
        // When the controller's request count no longer equals this task's generation, the task is
        // stale and returns without opening a camera.
        if (controller.requestCount.get() != generation) return;
        try {
            int targetFacing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // Takes the first camera id whose facing matches; the loop stops at the first hit, so
            // with two matching cameras the lower id wins.
            IntProgression range = RangesKt.until(0, Camera.getNumberOfCameras());
            Integer matchingId = null;

            for (Iterator iterator = range.iterator(); ((IntProgressionIterator) iterator).hasNext(); ) {
                int candidateCameraId = ((IntProgressionIterator) iterator).nextInt();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(candidateCameraId, info);
                if (info.facing == targetFacing) {
                    matchingId = Integer.valueOf(candidateCameraId);
                    break;
                }
            }
            // Throwing here lands in the catch below, which reports the failure on the main
            // handler.
            if (matchingId == null) throw new IllegalStateException("The selected camera is unavailable.");

            int cameraIndex = matchingId;
            IntProgression range2 = RangesKt.until(0, Camera.getNumberOfCameras());
            boolean hasOtherFacing = false;

            // Looks for any camera facing the other way, and the result becomes flipSupported, so
            // a device whose cameras all face one way reports no flip.
            if (!(range2 instanceof Collection) || !((Collection) range2).isEmpty()) {
                for (Iterator iterator2 = range2.iterator(); ((IntProgressionIterator) iterator2).hasNext(); ) {
                    int candidateCameraId = ((IntProgressionIterator) iterator2).nextInt();
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(candidateCameraId, info);
                    if (info.facing != targetFacing) {
                        hasOtherFacing = true;
                        break;
                    }
                }
            }
            controller.flipSupported = hasOtherFacing;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            controller.sensorOrientation = info.orientation;
            Camera camera = Camera.open(cameraIndex);
            controller.camera = camera;
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Torch counts as supported only when the flash mode list exists and contains "torch";
            // a null list means no flash modes.
            controller.torchSupported = flashModes != null && flashModes.contains("torch");
            Iterable<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            ArrayList<Camera.Size> validSizes = new ArrayList<>();

            for (Object obj : previewSizes) {
                Camera.Size size = (Camera.Size) obj;
                // Keeps sizes whose width is a multiple of 16 and whose height is even; for
                // example, 1920x1080 passes but 1366x768 fails because 1366 is not a multiple of
                // 16.
                if (size.width % 16 == 0 && size.height % 2 == 0) {
                    validSizes.add(size);
                }
            }
            ArrayList<Camera.Size> fitSizes = new ArrayList<>();

            int maxWidth = this.maxWidth;
            int maxHeight = this.maxHeight;
            for (Object obj : validSizes) {
                Camera.Size size = (Camera.Size) obj;
                // Both dimensions must be within the bounds; with bounds of 1280x720, the sizes
                // 1280x720 and 640x480 fit but 1920x1080 does not.
                if (size.width <= maxWidth && size.height <= maxHeight) {
                    fitSizes.add(size);
                }
            }

            // Largest size within the requested bounds.
            Camera.Size chosenSize = null;
            Iterator iterator5 = fitSizes.iterator();
            if (iterator5.hasNext()) {
                chosenSize = (Camera.Size) iterator5.next();
                if (iterator5.hasNext()) {
                    Camera.Size bestSoFar = chosenSize;
                    int bestArea = bestSoFar.width * bestSoFar.height;

                    do {
                        Object candidateObj = iterator5.next();
                        Camera.Size candidate = (Camera.Size) candidateObj;
                        int candidateArea = candidate.width * candidate.height;

                        // Strict comparison keeps the earliest size among equal areas; for
                        // example, 1280x720 (921600) replaces 640x480 (307200).
                        if (bestArea < candidateArea) {
                            chosenSize = candidate;
                            bestArea = candidateArea;
                        }
                    } while (iterator5.hasNext());
                }
            }
            if (chosenSize == null) {

                // Nothing fits: fall back to the smallest usable size.
                Object smallestSize;
                smallestSize = null;
                Iterator iterator6 = validSizes.iterator();
                if (iterator6.hasNext()) {
                    smallestSize = iterator6.next();
                    if (iterator6.hasNext()) {
                        Camera.Size bestSoFar = (Camera.Size) smallestSize;
                        int bestArea = bestSoFar.width * bestSoFar.height;

                        do {
                            Object candidateObj = iterator6.next();
                            Camera.Size candidate = (Camera.Size) candidateObj;
                            int candidateArea = candidate.width * candidate.height;

                            if (bestArea > candidateArea) {
                                smallestSize = candidateObj;
                                bestArea = candidateArea;
                            }
                        } while (iterator6.hasNext());
                    }
                }

                chosenSize = (Camera.Size) smallestSize;
                // This is reached only when no preview size passed the width and height filter, so
                // the valid list is empty.
                if (chosenSize == null) throw new IllegalStateException("No compatible camera resolution.");
            }
            controller.width = chosenSize.width;
            controller.height = chosenSize.height;
            parameters.setPreviewSize(controller.width, controller.height);
            parameters.setPreviewFormat(ImageFormat.NV21);

            // Fps range whose bounds are closest to the target rate.
            Object closestRange;
            Iterable<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();

            closestRange = null;
            Iterator iterator8 = fpsRanges.iterator();
            if (iterator8.hasNext()) {
                closestRange = iterator8.next();
                if (iterator8.hasNext()) {
                    int[] bestSoFar = (int[]) closestRange;

                    // Distance is the sum of how far each range bound is from the target times
                    // 1000. With a target of 30, [15000,30000] scores 15000 and [30000,30000]
                    // scores 0, so the fixed range wins; ties keep the earlier range.
                    int targetFps = this.targetFps * 1000;
                    int bestDistance = Math.abs(bestSoFar[1] - targetFps) + Math.abs(bestSoFar[0] - targetFps);

                    do {
                        Object candidateObj = iterator8.next();
                        int[] candidate = (int[]) candidateObj;
                        int candidateDistance = Math.abs(candidate[1] - targetFps) + Math.abs(candidate[0] - targetFps);

                        if (bestDistance > candidateDistance) {
                            closestRange = candidateObj;
                            bestDistance = candidateDistance;
                        }
                    } while (iterator8.hasNext());
                }
            }
            int[] fpsRange = (int[]) closestRange;
            // With no ranges listed, the camera's own fps range is left unchanged and an upper
            // bound of 30000 (30 fps) is assumed.
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            int maxFps = fpsRange != null ? fpsRange[1] : 30000;
            // Converts the upper bound to whole fps and clamps it to 1..30; for example,
            // [7500,60000] gives 60, which is clamped to 30, and [15000,24000] gives 24.
            int fps = RangesKt.coerceIn(maxFps / 1000, 1, 30);
            // Builds one capture mode per valid size, including sizes outside the bounds. Each
            // mode lists the distinct upper fps bounds, clamped to 1..30 and sorted; that list is
            // the same for every size because it comes from the same parameter query.
            ArrayList<CameraCaptureMode> modes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(validSizes, 10));
            Iterator iterator10 = validSizes.iterator();
            while (iterator10.hasNext()) {
                Object obj = iterator10.next();
                Camera.Size size = (Camera.Size) obj;
                String position = frontFacing ? "front" : "back";
                int sizeWidth = size.width;
                int sizeHeight = size.height;

                Iterable<int[]> ranges = parameters.getSupportedPreviewFpsRange();
                ArrayList<Integer> rangeFpsList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ranges, 10));
                Iterator iterator11 = ranges.iterator();
                while (iterator11.hasNext()) {
                    Object rangeObj = iterator11.next();
                    int[] rangeFps = (int[]) rangeObj;
                    rangeFpsList.add(Integer.valueOf(RangesKt.coerceIn(rangeFps[1] / 1000, 1, 30)));
                }
                List fpsList = CollectionsKt.sorted(CollectionsKt.distinct(rangeFpsList));
                CameraCaptureMode modeEntry = new CameraCaptureMode(position, sizeWidth, sizeHeight, fpsList);

                modes.add(modeEntry);
            }
            controller.modes = modes;
            controller.activeSettings = new CameraCaptureSettings(frontFacing ? "front" : "back", controller.width, controller.height, fps, false, 0, modes, null);
            // Microseconds per frame by integer division; 30 fps gives 33333.
            controller.frameIntervalUs = 1000000L / fps;
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains("continuous-video")) parameters.setFocusMode("continuous-video");
            if (parameters.isVideoStabilizationSupported()) parameters.setVideoStabilization(true);
            // Parameters are applied before the texture is attached and the preview starts, so the
            // camera delivers frames at the size and format the buffers below assume.
            camera.setParameters(parameters);
            controller.configureEncoder(fps);
            camera.setPreviewTexture(surface);
            // These flags are set before the buffered callback is installed and the preview
            // starts, so they are in place when the first frame arrives.
            controller.previewRunning = true;
            controller.lastInputTime = 0L;
            controller.waitingForKeyFrame = true;
            camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback(controller, generation));

            // NV21 frame buffers (12 bits per pixel).
            for (int i = 0; i < 3; i++) {
                // The buffer size for 1280x720 is 1280*720*3/2 = 1382400 bytes. With buffered
                // callbacks the camera delivers frames only while queued buffers remain, so three
                // are queued to keep frames flowing while earlier ones are processed.
                byte[] buffer = new byte[controller.width * controller.height * 3 / 2];
                camera.addCallbackBuffer(buffer);
            }
            camera.startPreview();
            callbackHandler.post(new PreviewStartedTask(controller, generation, callbackHandler));

            int width = controller.width;
            int height = controller.height;
            // The main-thread task carries the final width, height and fps of this start.
            controller.mainHandler.post(new PostedTask(controller, callbackHandler, generation, width, height, fps, 0));
        } catch (Exception exception) {
            // Any failure, including the two exceptions thrown above, releases the controller and
            // posts the exception to the main handler with this generation.
            controller.release();
            controller.mainHandler.post(new ResultPoster(controller, generation, exception, 0));
        }
    }
}
