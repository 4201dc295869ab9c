/*
 * Sets an open camera's zoom to the supported step closest to a requested ratio. It reads
 * Camera.Parameters and returns when there is no camera or zoom is unsupported. Otherwise it scans
 * every index of getZoomRatios for the smallest distance to ratio × 100 and writes that index
 * back. Any exception is caught and turned into a failure value that is discarded.
 */
package app.ui;

import android.hardware.Camera;

import java.util.Collection;

import kotlin.ResultKt;

import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public final class ZoomSetter implements Runnable {
    public final H264CameraEncoder encoder;
    public final double ratio;

    public ZoomSetter(H264CameraEncoder h264CameraEncoder, double ratio) {
        this.encoder = h264CameraEncoder;
        this.ratio = ratio;
    }

    @Override
    public final void run() {
        H264CameraEncoder encoder = this.encoder;
        double ratio = this.ratio;
        try {
            Camera camera = encoder.camera;
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            Collection zoomRatios = parameters.getZoomRatios();
            IntProgressionIterator it = (IntProgressionIterator) new IntRange(0, zoomRatios.size() - 1).iterator();
            // Pick the zoom index whose ratio (in hundredths) lies closest to the requested ratio.
            Object closestIndex;
            if (!it.hasNext()) {
                closestIndex = null;
            } else {
                closestIndex = it.next();
                if (it.hasNext()) {
                    // For example, ratio 2.5 targets 250. With ratios 100, 200 and 300 the
                    // distances are 150, 50 and 50, and index 1 stays because only a strictly
                    // smaller distance replaces the best.
                    double target = ratio * 100;
                    double bestDistance = Math.abs(((Number) parameters.getZoomRatios().get(((Number) closestIndex).intValue())).doubleValue() - target);
                    do {
                        Object next = it.next();
                        double distance = Math.abs(((Number) parameters.getZoomRatios().get(((Number) next).intValue())).doubleValue() - target);
                        if (Double.compare(bestDistance, distance) > 0) {
                            closestIndex = next;
                            bestDistance = distance;
                        }
                    } while (it.hasNext());
                }
            }
            Integer zoomIndex = (Integer) closestIndex;
            // An empty ratio list leaves closestIndex null, which falls back to index 0.
            parameters.setZoom(zoomIndex != null ? zoomIndex.intValue() : 0);
            camera.setParameters(parameters);
        } catch (Throwable th) {
            // The failure value is created and dropped, so a failed zoom leaves the camera
            // settings as they were, without reporting.
            ResultKt.createFailure(th);
        }
    }
}
