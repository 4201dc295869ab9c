/*
 * When a system UI visibility change leaves the fullscreen flag clear, posts a MainActivityTask
 * built with 0 and the activity onto the window's decor view, to run after 180 ms.
 */
package app.ui;

import android.view.View;

import com.ralvovan.controlpad.MainActivity;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final MainActivity activity;

    public SystemUiVisibilityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnSystemUiVisibilityChangeListener
    public final void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            MainActivity mainActivity = this.activity;
            mainActivity.getWindow().getDecorView().postDelayed(new MainActivityTask(0, mainActivity), 180L);
        }
    }
}
