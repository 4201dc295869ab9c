package app.ui;

/**
 * KeyboardView's name for a character key; CharacterKey holds the fields, equality and hash.
 */
public final class CharAction extends CharacterKey {
    public CharAction(String normal, String shifted) {
        super(normal, shifted);
    }
}
