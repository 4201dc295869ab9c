/*
 * Four categories of pointer event: pointer, scroll, drag, system.
 */
package app.ui;

public enum PointerEventType {
    POINTER,
    SCROLL,
    DRAG,
    SYSTEM
}
