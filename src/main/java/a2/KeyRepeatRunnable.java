package a2;

import android.view.ViewConfiguration;

import app.ui.KeyView;
import app.ui.KeyboardView;

/**
 * A Runnable for several jobs: kind picks the job, owner and arg are its objects.
 * Kind 8: auto-repeat of a held keyboard key (owner KeyboardView, arg its KeyView). KeyboardView.press
 * posts it 420 ms after the key went down; while the key is still held it sends the key's down again
 * with repeat=true and posts itself for the next repeat. KeyboardView.release and releaseAll remove it.
 */
public final class KeyRepeatRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public KeyRepeatRunnable(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8: {
                KeyboardView keyboard = (KeyboardView) this.owner;
                KeyView key = (KeyView) this.arg;
                // A key released (or cleared by releaseAll) since the post no longer repeats.
                if (!keyboard.downKeys.contains(key)) {
                    return;
                }
                // The value recorded at press, so an arrow remapped by fn keeps repeating the
                // remapped key (pageup, home, ...).
                String value = keyboard.pressedKeys.get(key);
                if (value == null) {
                    return;
                }
                if (keyboard.onKeyEvent != null) {
                    keyboard.onKeyEvent.invoke(value, Boolean.TRUE, Boolean.TRUE);
                }
                key.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
                return;
            }
            default:
                throw new IllegalStateException("a2.KeyRepeatRunnable: unknown kind " + this.kind);
        }
    }
}
