/*
 * Gives each thread it makes one fixed name and marks it daemon, so these threads don't keep the
 * JVM from exiting.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class UsbWriteThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "WingDeck-USB-Write");
        thread.setDaemon(true);
        return thread;
    }
}
