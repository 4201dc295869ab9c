package app.ui;

import com.ralvovan.controlpad.model.ControlPadState;

public interface ControlPadListener {
    /**
     * Reports failed as well as successful connections, each with a message.
     */
    void onConnectionResult(boolean success, String message);

    void onDisconnected();

    void onMessage(String raw);

    void onPair(String name, String address);

    void onStateChanged(ControlPadState state);
}
