package status;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A short status message shown as a toast, such as "USB connected". It may be shown from any
 * thread: the toast is made on the main thread and taken down after the given time.
 */
public final class StatusToast {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public StatusToast(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show(String text, int durationMs) {
        handler.post(() -> {
            Toast toast = Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
            handler.postDelayed(toast::cancel, durationMs);
        });
    }
}
