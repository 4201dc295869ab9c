/*
 * Handles two pairing-screen clicks for MainActivity, where kind selects the handler and decides
 * what the generic fields hold. Kind 0 toggles manual pairing: it shows or hides the address field
 * and relabels the toggle and the selection label. It also enables the pair button in manual mode
 * or when a desktop is already selected. Any other kind picks a discovered desktop by id. With a
 * credential it connects at once and stops discovery; otherwise it only prepares pairing in the
 * tagged views of container.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.TrustedDesktopCredential;

import java.net.DatagramSocket;
import java.util.Objects;

public final class DesktopPickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Kind 0: the address EditText; otherwise the picked desktop's id.
     */
    public final Object target;
    /**
     * Kind 0: the toggle Button; otherwise a TrustedDesktopCredential or null.
     */
    public final Object secondary;
    public final LinearLayout container;
    /**
     * Kind 0: the pair Button; otherwise the NearbyDesktop whose name is shown.
     */
    public final Object button;

    public DesktopPickListener(MainActivity activity, Object target, Object secondary,
                               LinearLayout container, Object button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.secondary = secondary;
        this.container = container;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            // Desktop pick tap handler
            MainActivity activity = this.activity;
            String desktopId = (String) target;
            TrustedDesktopCredential credential = (TrustedDesktopCredential) secondary;
            LinearLayout container = this.container;
            NearbyDesktop desktopItem = (NearbyDesktop) button;
            NearbyDesktop desktop = null;
            // Searched again in the activity's current list, so a desktop that is no longer listed
            // makes the tap do nothing.
            for (Object d : activity.nearbyDesktops) {
                if (Objects.equals(((NearbyDesktop) d).id, desktopId)) {
                    desktop = (NearbyDesktop) d;
                    break;
                }
            }
            NearbyDesktop selectedDesktop = desktop;
            if (selectedDesktop == null) return;
            activity.selectedDesktopId = desktopId;
            if (credential != null) {
                activity.lastDiscoveredKey = "";
                activity.updateDiscoveredList(activity.nearbyDesktops);
                DesktopClient client = activity.client;
                client.connectWithCredential(selectedDesktop, credential);
                ServiceDiscovery discovery = activity.discovery;
                discovery.restartPending = false;
                synchronized (discovery.socketLock) {
                    DatagramSocket socket = discovery.socket;
                    if (socket != null) socket.close();
                    discovery.socket = null;
                }
                discovery.stopDiscovery();
                activity.showModesUi();
                activity.client.reconnectIfNeeded();
                return;
            }
            // Without a credential nothing connects here: manual mode ends, the address field gets
            // the desktop's url but is hidden, and the pair button becomes usable.
            activity.manualPairingActive = false;
            EditText addressField = (EditText) container.findViewWithTag("desktop-address");
            if (addressField != null) addressField.setText(selectedDesktop.url);
            EditText addressField2 = (EditText) container.findViewWithTag("desktop-address");
            if (addressField2 != null) addressField2.setVisibility(View.GONE);
            TextView selectedLabel = (TextView) container.findViewWithTag("selected-desktop");
            if (selectedLabel != null) {
                // Uses the NearbyDesktop passed in, not the one just looked up, for the label.
                selectedLabel.setText(desktopItem.name);
                selectedLabel.setTextColor(Color.WHITE);
            }
            Button pairButton = (Button) container.findViewWithTag("pair-button");
            if (pairButton != null) {
                pairButton.setEnabled(true);
                pairButton.setAlpha(1.0f);
            }
            activity.lastDiscoveredKey = "";
            activity.updateDiscoveredList(activity.nearbyDesktops);
        } else {
            // Manual pairing toggle handler
            MainActivity activity2 = activity;
            EditText addressField = (EditText) target;
            Button toggleButton = (Button) secondary;
            LinearLayout container2 = container;
            Button pairButton = (Button) button;
            // Each tap flips the mode.
            boolean newManual = !activity2.manualPairingActive;
            activity2.manualPairingActive = newManual;
            addressField.setVisibility(newManual ? View.VISIBLE : View.GONE);
            toggleButton.setText(newManual ? "Hide manual address" : "Can't find your computer?");
            TextView selectedLabel = (TextView) container2.findViewWithTag("selected-desktop");
            if (selectedLabel != null) {
                selectedLabel.setText(newManual ? "Connect manually" : "Select a computer");
            }
            // Alpha 0.45 marks the button disabled; outside manual mode it is enabled only if a
            // desktop was picked earlier.
            pairButton.setEnabled(newManual || activity2.selectedDesktopId != null);
            pairButton.setAlpha(pairButton.isEnabled() ? 1f : 0.45f);
            if (newManual) addressField.requestFocus();
        }
    }
}
