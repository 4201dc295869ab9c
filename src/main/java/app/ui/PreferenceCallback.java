/*
 * Handles callbacks for a CameraOverlayView as a one-argument Kotlin function. Variants 0, 1 and 2
 * take a Boolean torch state and update the light button, and any other variant takes a message
 * and closes the overlay. Every branch first checks released, so callbacks that arrive after the
 * overlay is released change nothing.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PreferenceCallback implements Function1 {
    // Selects which callback invoke() runs.
    public final int variant;
    public final CameraOverlayView overlay;

    public PreferenceCallback(CameraOverlayView overlay, int variant) {
        this.variant = variant;
        this.overlay = overlay;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0: {
                // Unboxing throws if obj is null or is not a Boolean.
                boolean torchOn = ((Boolean) obj).booleanValue();
                CameraOverlayView overlay = this.overlay;
                if (!overlay.released) {
                    overlay.torchEnabled = torchOn;
                    // The flag is stored before the refresh, so the button redraws from the new
                    // state.
                    overlay.refreshLightButton();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                boolean torchOn = ((Boolean) obj).booleanValue();
                CameraOverlayView overlay = this.overlay;
                if (!overlay.released) {
                    overlay.torchEnabled = torchOn;
                    overlay.refreshLightButton();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                boolean torchOn = ((Boolean) obj).booleanValue();
                CameraOverlayView overlay = this.overlay;
                if (!overlay.released) {
                    overlay.torchEnabled = torchOn;
                    overlay.refreshLightButton();
                }
                return Unit.INSTANCE;
            }
            default: {
                String message = (String) obj;
                Intrinsics.checkNotNullParameter(message, "message");
                CameraOverlayView overlay = this.overlay;
                if (!overlay.released) {
                    // stopAction runs before closeAction, so work is stopped before the message is
                    // handed to the close handler.
                    overlay.stopAction.invoke();
                    overlay.closeAction.invoke(message);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
