package app.ui;

/**
 * The two layouts of the control surface, in the order SwitchMaps' table gives them: the trackpad
 * and the game controller (MainActivity.openControlSurface("trackpad" | "controller")).
 */
public enum ControlMode {
    TRACKPAD,
    CONTROLLER
}
