/*
 * Callbacks through which a control-pad client reports status text, state changes, received text,
 * resets, action outcomes and gamepad availability.
 */
package app.ui;

import com.ralvovan.controlpad.model.ControlPadState;

public interface ControlPadListener {
    void onStatus(String status);

    void onStateChanged(ControlPadState state);

    void onTextReceived(String text, String updateId);

    // Reset or unpaired: the stored desktop is forgotten.
    void onReset();

    void onActionResult(boolean success, String message);

    void onGamepadStatus(boolean available, String message);
}
