package app.ui;

import animation.DiscoveryProtocol;

/**
 * KeyboardView's and KeyView's name for a key description; KeyboardKeySpec holds the fields, the mask
 * defaults, equality and hash.
 */
public final class ButtonSpec extends KeyboardKeySpec {
    public ButtonSpec(String title, DiscoveryProtocol action, float weight, KeyKind layoutRole, SpecialKey functionIcon, String functionLabel, String accessibilityTitle, int mask) {
        super(title, action, weight, layoutRole, functionIcon, functionLabel, accessibilityTitle, mask);
    }
}
