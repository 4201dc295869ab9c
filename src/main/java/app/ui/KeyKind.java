package app.ui;

// Visual styles used by the button factory.
public enum KeyKind {
    /**
     * Constant order sets ordinal values, and reordering changes them.
     */
    STANDARD,
    FUNCTION,
    ARROW_TOP,
    ARROW_BOTTOM,
}
