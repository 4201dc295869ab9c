package app.ui;

import app.core.StateHolder;

/** The redeem dialog's name for the reward holder's result callback (CallbackAdapter mode 2). */
public final class MonetizationCallback extends CallbackAdapter {
    public MonetizationCallback(StateHolder holder, int mode) {
        super(holder, mode);
    }
}
