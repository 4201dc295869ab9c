package app.util;

import android.os.HandlerThread;

/** Wrapper for HandlerThread.quitSafely (API 18); callers check the version. */
public final class HandlerThreads {
    private HandlerThreads() {
    }

    /** Stops the thread's looper once the messages already due have been handled. */
    public static boolean quitSafely(HandlerThread thread) {
        return thread.quitSafely();
    }
}
