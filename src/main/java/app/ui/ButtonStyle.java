package app.ui;

// Visual styles used by the button factory.
public enum ButtonStyle {
    /**
     * Constant order sets ordinal values, and reordering changes them.
     */
    STANDARD,
    FUNCTION,
    ARROW_TOP,
    ARROW_BOTTOM,
}
