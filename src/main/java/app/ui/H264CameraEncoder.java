package app.ui;

/**
 * The camera controller as CameraOverlayView builds it, and as the worker tasks that post back
 * to it (PostedTask, ZoomSetter, ResultPoster) take it. All of its code is in CameraController.
 */
public final class H264CameraEncoder extends CameraController {
    public H264CameraEncoder(ForwardingFunction packetSink, CameraSettingsAction onStarted, PreferenceCallback settings) {
        super(packetSink, onStarted, settings);
    }
}
