/*
 * Handles the Result of a pairing attempt, but only if that attempt is still the current one in
 * progress, so late results are ignored. On success it records the outcome, shuts down discovery's
 * socket and discovery itself, shows the modes UI and asks the client to reconnect. On failure it
 * records the outcome, re-enables the pair button and shows the error. It always returns Unit.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.ralvovan.controlpad.MainActivity;

import java.net.DatagramSocket;
import app.util.Results;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PairingResultHandler implements Function1 {
    public final MainActivity activity;
    public final int pairingId;

    public PairingResultHandler(int pairingId, MainActivity activity) {
        this.activity = activity;
        this.pairingId = pairingId;
    }

    @Override
    public final Object invoke(Object obj) {
        View taggedView;
        MainActivity activity = this.activity;
        int pairingId = this.pairingId;
        Result result = (Result) obj;
        // Example: if attempt 3 finishes after attempt 4 has started, pairingId 3 ≠ pairingAttempt
        // 4 and the result is dropped.
        if (activity.pairingInProgress && pairingId == activity.pairingAttempt) {
            // The flag is cleared before either branch runs, so a second delivery for the same
            // attempt does nothing.
            activity.pairingInProgress = false;
            Throwable error = Results.exceptionOrNull(result);
            if (error == null) {
                Analytics.instance.track("wingdeck_pairing_result", MapsKt.mapOf(new Pair("result", "success"), new Pair("transport", !activity.manualPairingActive ? "discovery" : "manual")));
                ServiceDiscovery serviceDiscovery = activity.discovery;
                if (serviceDiscovery == null) {
                    // A null discovery throws UninitializedPropertyAccessException. The throw null
                    // after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("discovery");
                    throw null;
                }
                serviceDiscovery.restartPending = false;
                // Closing and nulling happen in one block on socketLock, so code that syncs on
                // that lock sees either the open socket or null, never a closed socket still
                // stored.
                synchronized (serviceDiscovery.socketLock) {
                    DatagramSocket datagramSocket = serviceDiscovery.socket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    serviceDiscovery.socket = null;
                }
                // Discovery is stopped only after its socket has been closed and cleared.
                serviceDiscovery.stopDiscovery();
                activity.showModesUi();
                DesktopClient desktopClient = activity.client;
                if (desktopClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("client");
                    throw null;
                }
                // client must already be set, or this throws just like discovery does above.
                desktopClient.reconnectIfNeeded();
            } else {
                Analytics analytics = Analytics.instance;
                Pair pair = new Pair("result", "failed");
                String transport = !activity.manualPairingActive ? "discovery" : "manual";
                analytics.track("wingdeck_pairing_result", MapsKt.mapOf(pair, new Pair("transport", transport)));
                View view = activity.discoveryLayout;
                // The button is looked up by the "pair-button" tag. A missing layout or tag skips
                // the re-enable step. A tagged view that is not a Button would throw
                // ClassCastException.
                Button button = (view == null || (taggedView = view.findViewWithTag("pair-button")) == null) ? null : (Button) taggedView;
                if (button != null) {
                    button.setEnabled(true);
                    button.setAlpha(1.0f);
                }
                String message = error.getMessage();
                // This falls back to a fixed hint when the exception carries no message.
                activity.showMessage("Pairing failed", message != null ? message : "Check the desktop pairing screen");
            }
        }
        return Unit.INSTANCE;
    }
}
