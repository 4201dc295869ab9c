package app.ui;

import animation.DiscoveryProtocol;

/**
 * The caps lock key's action. It carries no value, so one shared instance serves every caps key and
 * KeyboardView compares actions with it by identity.
 */
public final class CapsLockAction extends DiscoveryProtocol {
    public static final CapsLockAction instance = new CapsLockAction();

    private CapsLockAction() {
    }

    @Override
    public String toString() {
        return "CapsLock";
    }
}
