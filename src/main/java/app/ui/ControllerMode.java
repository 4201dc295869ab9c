package app.ui;

/**
 * Layouts of the on-screen gamepad. GamepadStateSender maps the ordinals 0, 1 and 2 to
 * "controller_landscape", "controller_vertical" and "controller_gyro", so the order is fixed.
 */
public enum ControllerMode {
    LANDSCAPE,
    VERTICAL,
    GYRO
}
