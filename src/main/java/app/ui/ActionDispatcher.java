package app.ui;

import android.os.Handler;
import android.os.Looper;

public final class ActionDispatcher {
    public final Handler handler;
    public boolean pending;
    public final MainActionRunner guard;
    public final MainActionRunner onAccept;
    public final MainActionRunner onReject;
    public final androidx.activity.TimedRunnable deferredAction;

    /**
     * The handler always uses the main looper, whatever thread constructs this.
     */
    public ActionDispatcher(MainActionRunner guard, MainActionRunner onAccept, MainActionRunner onReject) {
        this.guard = guard;
        this.onAccept = onAccept;
        this.onReject = onReject;
        this.handler = new Handler(Looper.getMainLooper());
        this.deferredAction = new androidx.activity.TimedRunnable(13, this);
    }

    /**
     * onAccept runs when guard returns true and onReject when it returns false; a null from guard
     * throws when it is unboxed.
     */
    public final void dispatch() {
        if ((Boolean) this.guard.invoke()) {
            this.onAccept.invoke();
        } else {
            this.onReject.invoke();
        }
    }
}
