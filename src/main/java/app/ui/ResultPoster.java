/*
 * Carries a result posted back for later handling: kind selects how target and payload are read.
 * Each branch drops the result when token no longer matches the target's current state. Kind 0
 * reports a camera encoder error message. Kind 1 records a discovered desktop. Any other kind
 * fires a controller key press.
 */
package app.ui;

import app.util.FormatKt;

public final class ResultPoster implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public final Object payload;

    public ResultPoster(Object target, int token, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                PointerAction action = (PointerAction)this.payload;
                ControllerView controllerView = (ControllerView)this.target;
                // Fires only if the pointer under this token still maps to this same action and
                // its maximum stayed below 0.1. For example, 0.05 presses the key, while 0.1 or
                // more does nothing.
                if (controllerView.pointers.get(this.token) == action && !(action.maximum >= 0.1f)) {
                    action.clickActive = true;
                    controllerView.pressedKeys.add(action.key);
                    controllerView.performHapticFeedback(0);
                    controllerView.flushKeys();
                    controllerView.invalidate();
                    return;
                }
                return;
            }
            case 1: {
                NearbyDesktop desktop = (NearbyDesktop)this.payload;
                ServiceDiscovery serviceDiscovery = (ServiceDiscovery)this.target;
                // A result from an older discovery generation is ignored.
                if (serviceDiscovery.generation != this.token) {
                    return;
                }
                // Stored under "udp:" plus the desktop id, so a repeat sighting replaces the
                // earlier entry before the services are published again.
                serviceDiscovery.services.put(FormatKt.format("udp:", desktop.id), desktop);
                serviceDiscovery.publishServices();
                return;
            }
            // Kind 0 leaves the switch and runs the encoder code below.
            case 0:
        }
        H264CameraEncoder encoder = (H264CameraEncoder)this.target;
        Exception exception = (Exception)this.payload;
        if (encoder.requestCount.get() != this.token) {
            return;
        }
        PreferenceCallback onError = encoder.settings;
        String message = exception.getMessage();
        // An exception without a message falls back to a fixed text.
        if (message == null) {
            message = "Camera could not start.";
        }
        onError.invoke(message);
    }
}
