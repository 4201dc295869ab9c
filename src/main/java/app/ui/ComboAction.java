package app.ui;

/**
 * KeyboardView's name for a macOS function-row key (system action, or its F-key with fn held);
 * FunctionKey holds both keys, equality and hash.
 */
public final class ComboAction extends FunctionKey {
    public ComboAction(String systemKey, String standardKey) {
        super(systemKey, standardKey);
    }
}
