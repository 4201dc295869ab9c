/*
 * Kinds of control a PointerAction records, with NONE among them.
 */
package app.ui;

public enum ControlKind {
    NONE,
    BUTTON,
    DPAD,
    LEFT_STICK,
    RIGHT_STICK,
    LEFT_TRIGGER,
    RIGHT_TRIGGER
}
