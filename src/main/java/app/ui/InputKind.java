/*
 * Four input kinds; their ordinals run 0 to 3 in declaration order.
 */
package app.ui;

public enum InputKind {
    POINTER,
    SCROLL,
    DRAG,
    SYSTEM
}
