package androidx.activity;

import app.ui.AccessoryConnection;
import app.ui.CameraController;
import app.ui.DeckPageView;
import app.ui.DesktopClient;
import app.ui.MainThreadGate;
import app.ui.TrackpadController;

import com.ralvovan.controlpad.model.DeckPage;

import kotlin.jvm.functions.Function1;

/**
 * The app's own Runnable for several jobs (not the androidx library): kind selects the owner's job.
 * 5 releases the camera on its worker, 7 reports a failed torch toggle, 8 is the reconnect timer,
 * 9 re-shows the deck page after a size change, 10 flushes a main-thread gate, 11 is the trackpad
 * long press, and 13 retries USB accessory detection.
 */
public final class OwnerRunnable implements Runnable {
    public final int kind;
    public final Object owner;

    public OwnerRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                // Posted alone on the worker after its queue was cleared, so nothing runs after it.
                ((CameraController) this.owner).release();
                return;
            }
            case 7: {
                // No worker thread: the torch was not toggled.
                ((Function1) this.owner).invoke(Boolean.FALSE);
                return;
            }
            case 8: {
                DesktopClient client = (DesktopClient) this.owner;
                // Cleared first, so reconnectIfNeeded and a later scheduleReconnect see no pending task.
                if (client.reconnectTask == this) {
                    client.reconnectTask = null;
                }
                client.reconnectIfNeeded();
                return;
            }
            case 9: {
                // updateLayoutSizes cleared the grid cache, so showPage rebuilds at the new size.
                DeckPageView view = (DeckPageView) this.owner;
                DeckPage current = null;
                for (Object item : view.pages) {
                    DeckPage page = (DeckPage) item;
                    if (page.getId().equals(view.currentPageId)) {
                        current = page;
                        break;
                    }
                }
                view.showPage(current);
                return;
            }
            case 10: {
                MainThreadGate gate = (MainThreadGate) this.owner;
                // Cleared before the call, so work queued by the host posts a fresh flush.
                gate.posted = false;
                gate.host.invoke();
                return;
            }
            case 11: {
                TrackpadController controller = (TrackpadController) this.owner;
                // A hold of one finger that stayed within the slop starts a drag: the left button
                // is held until the gesture ends (reset releases it), and the lift is no tap.
                if (!controller.longPressPending || controller.pointerCount != 1 || controller.dragActive) {
                    return;
                }
                controller.longPressPending = false;
                controller.moved = true;
                controller.dragActive = true;
                controller.client.sendLeftButton(true);
                controller.surface.performHapticFeedback(0);
                return;
            }
            case 13: {
                ((AccessoryConnection) this.owner).retryDetection();
                return;
            }
            default:
                throw new IllegalStateException("OwnerRunnable: unknown kind " + this.kind);
        }
    }
}
