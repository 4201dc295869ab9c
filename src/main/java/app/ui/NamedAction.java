package app.ui;

/**
 * KeyboardView's name for a named key ("enter", "left", ...); TextKey holds the value, equality and
 * hash.
 */
public final class NamedAction extends TextKey {
    public NamedAction(String value) {
        super(value);
    }
}
