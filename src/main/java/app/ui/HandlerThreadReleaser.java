package app.ui;

import android.os.Build;
import android.os.HandlerThread;

import app.util.HandlerThreads;

public final class HandlerThreadReleaser implements Runnable {
    public final int kind;
    public final SecondScreenDecoder decoder;

    public HandlerThreadReleaser(SecondScreenDecoder decoder, int kind) {
        this.kind = kind;
        this.decoder = decoder;
    }

    /**
     * All kinds but 2 release the decoder and clear its surface; only kind 0 also stops the decoder
     * thread.
     * Kind 2 keeps the decoder and only resets the stream sequence (resetSequence).
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                SecondScreenDecoder decoder = this.decoder;
                decoder.pendingFrames.clear();
                decoder.lastFrameNumber = null;
                decoder.needsKeyframe = true;
                return;
            }
            default: {
                SecondScreenDecoder decoder = this.decoder;
                decoder.releaseDecoder();
                decoder.surface = null;
                return;
            }
            case 0: {
                // Also stops the decoder thread
                SecondScreenDecoder decoder = this.decoder;
                decoder.releaseDecoder();
                HandlerThread handlerThread = decoder.decoderThread;
                decoder.surface = null;
                // From API 18 the thread is stopped through HandlerThreads.quitSafely;
                // HandlerThread.quit below discards any messages still queued.
                if (Build.VERSION.SDK_INT >= 18) {
                    HandlerThreads.quitSafely(handlerThread);
                    return;
                }
                handlerThread.quit();
                return;
            }
        }
    }
}
