package app.util;

import android.os.HandlerThread;

/** API outline: HandlerThread.quitSafely is API 18. */
public final class HandlerThreads {
    private HandlerThreads() {
    }

    /** Stops the thread's looper once the messages already due have been handled. */
    public static boolean quitSafely(HandlerThread thread) {
        return thread.quitSafely();
    }
}
