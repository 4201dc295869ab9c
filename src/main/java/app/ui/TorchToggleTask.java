/*
 * Switches the camera flash between torch and off, then reports the outcome on the main thread.
 * The result handed to onResult is true only when the torch was requested on and the camera
 * accepted torch mode. It stays false when there is no camera, when the mode is unsupported, or
 * when any step throws.
 */
package app.ui;

import android.hardware.Camera;

import animation.DiscoveryProtocol;
import app.core.PendingAction;

import java.util.List;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class TorchToggleTask implements Runnable {
    public final CameraController owner;
    public final boolean torchOn;
    public final Function1 onResult;

    public TorchToggleTask(CameraController cameraController, boolean torchOn, Function1 onResult) {
        this.owner = cameraController;
        this.torchOn = torchOn;
        this.onResult = onResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CameraController cameraController = this.owner;
        Ref.BooleanRef applied = new Ref.BooleanRef();
        try {
            Camera camera = cameraController.camera;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                String flashMode = this.torchOn ? "torch" : "off";
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                // A null or missing mode list leaves the parameters unchanged.
                if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    camera.setParameters(parameters);
                    applied.element = this.torchOn;
                }
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // Posted whether or not the change succeeded, so onResult runs on every call.
        cameraController.mainHandler.post(new PendingAction(this.onResult, 2, applied));
    }
}
