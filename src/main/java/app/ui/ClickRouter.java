/*
 * Routes one click by kind: 0 opens the settings of a ClockView target, 1 invokes a CallbackTask,
 * and any other kind invokes a MainActionRunner.
 */
package app.ui;

import android.view.View;

import com.ralvovan.controlpad.MainActivity;

public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    /**
     * Cast in onClick to the type that kind selects, so the pair passed to the constructor must
     * match.
     */
    public final Object target;

    public ClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((ClockView) target).settings.open();
                break;
            case 1:
                ((CallbackTask) target).invoke();
                break;
            default: {
                MainActionRunner runner = (MainActionRunner) target;
                int ignored = MainActivity.instanceCount;
                runner.invoke();
                break;
            }
        }
    }
}
