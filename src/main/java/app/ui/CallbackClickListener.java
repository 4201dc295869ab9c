/*
 * Adapts a Kotlin Function0 to a View click listener: each click on the view it is set on invokes
 * callback once, and the clicked view itself is not used.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * The index picks a switch branch, but every branch, including indexes outside 0 to 3, runs the
 * same callback.
 */
public final class CallbackClickListener implements View.OnClickListener {
    public final int index;
    public final Function0 callback;

    /**
     * Arguments come callback first, then index, which is the reverse of the order the fields are
     * declared in.
     */
    public CallbackClickListener(Function0 callback, int index) {
        this.index = index;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.callback.invoke();
                break;
            case 1:
                this.callback.invoke();
                break;
            case 2:
                this.callback.invoke();
                break;
            case 3:
                this.callback.invoke();
                break;
            default:
                this.callback.invoke();
                break;
        }
    }
}
