package app.ui;

/**
 * KeyboardView's name for a modifier key ("shift", "ctrl", ...); ModifierKey holds the value,
 * equality and hash.
 */
public final class ModifierAction extends ModifierKey {
    public ModifierAction(String value) {
        super(value);
    }
}
