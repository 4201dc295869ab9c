package app.ui;

import android.view.View;

/**
 * The index picks a switch branch, but every branch, including indexes outside 0 to 3, runs the
 * same callback.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int index;
    public final y2.a_2 callback;

    public ActionClickListener2(y2.a_2 action, int i) {
        this.index = i;
        this.callback = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.callback.a();
                break;
            case 1:
                this.callback.a();
                break;
            case 2:
                this.callback.a();
                break;
            case 3:
                this.callback.a();
                break;
            default:
                this.callback.a();
                break;
        }
    }
}
