/*
 * Bundles a SectionState with a Handler on the main looper, a flush task built around this gate,
 * and a posted flag.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadGate {
    public final SectionState host;
    public final Handler mainHandler;
    public final androidx.activity.OwnerRunnable flushTask = new androidx.activity.OwnerRunnable(10, this);
    public boolean posted;

    public MainThreadGate(SectionState host) {
        this.host = host;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
}
