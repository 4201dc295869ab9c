package app.ui;

import android.content.ClipboardManager;

import com.ralvovan.controlpad.MainActivity;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final MainActivity activity;

    public ClipboardChangeListener(MainActivity activity) { this.activity = activity; }

    /**
     * Every primary clip change is forwarded, with no filtering in this listener.
     */
    @Override
    public final void onPrimaryClipChanged() {
        // Android fires this when the local clipboard manager accepts a new primary clip.
        activity.sendClipboardToDesktop();
    }
}
