/*
 * Runs one of five trackpad actions, picked by an integer code, when invoked as a Kotlin
 * no-argument function, so one class can serve as several callbacks on the same view. Codes 0 to 3
 * map to switch computer, close, hide keyboard and show keyboard, and any other code selects the
 * numpad.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionTask implements Function0 {
    public final TrackpadView owner;
    public final int kind;

    public ActionTask(TrackpadView owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                owner.onSwitchComputerAction.invoke();
                break;
            case 1:
                owner.onCloseAction.invoke();
                break;
            case 2:
                TrackpadView.hideKeyboardMode(owner);
                break;
            case 3:
                TrackpadView.showKeyboardMode(owner);
                break;
            default:
                TrackpadView.selectNumpad(owner);
                break;
        }
        return Unit.INSTANCE;
    }
}
