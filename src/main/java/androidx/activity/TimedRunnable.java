package androidx.activity;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

import app.ui.AccessoryConnection;
import app.ui.ActionDispatcher;
import app.ui.LyricsView;
import app.ui.MediaPacket;
import app.ui.QueuedVideoPacket;
import app.ui.SecondScreenDecoder;
import app.ui.SecondScreenView;

import kotlin.jvm.functions.Function0;

/**
 * The app's own Runnable for several jobs (not the androidx library): kind selects the owner's job.
 * 12 is the lyrics refresh tick, 13 a deferred dispatch, 15 the Second Screen decoder's render
 * loop, 16 the Second Screen edge sample, and 17 the USB accessory detection timeout.
 */
public final class TimedRunnable implements Runnable {
    // Lyrics are redrawn this often while the view is attached.
    public static final long LYRICS_TICK_MS = 100L;
    // The render loop polls this often while it waits for an input buffer or for output.
    public static final long RENDER_POLL_MS = 2L;
    // Runs without progress after which the render loop stops polling until the next frame.
    public static final int RENDER_IDLE_RUNS = 16;
    // A channel that opened but did not start detection within this time is reopened.
    public static final long DETECTION_TIMEOUT_MS = 5_000L;

    public final int kind;
    public final Object owner;
    // Kind 15: consecutive render runs that neither fed nor released a buffer.
    public int idleRuns;

    public TimedRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12: {
                LyricsView view = (LyricsView) this.owner;
                // The clock extrapolates the position, so the highlighted line advances between
                // state updates. onDetachedFromWindow removes the pending tick.
                view.updateLyrics();
                view.handler.removeCallbacks(this);
                view.handler.postDelayed(this, LYRICS_TICK_MS);
                return;
            }
            case 13: {
                ActionDispatcher dispatcher = (ActionDispatcher) this.owner;
                dispatcher.pending = false;
                dispatcher.dispatch();
                return;
            }
            case 15:
                render((SecondScreenDecoder) this.owner);
                return;
            case 16:
                SecondScreenView.requestPixelCopy((SecondScreenView) this.owner);
                return;
            case 17: {
                AccessoryConnection connection = (AccessoryConnection) this.owner;
                // An accessory that opened but sent nothing in time counts as a channel error:
                // it is reset and retried with a longer backoff.
                // Under the connection's lock, so a first packet starting detection meanwhile wins.
                synchronized (connection) {
                    if (connection.isUsbOpen() && !connection.isDetecting()) {
                        Log.w("WingDeckUSB", "USB accessory sent nothing before the detection timeout; reopening");
                        connection.resetConnection(true, true, connection.generation.get());
                    }
                }
                return;
            }
            default:
                throw new IllegalStateException("androidx.activity.TimedRunnable: unknown kind " + this.kind);
        }
    }

    /**
     * One pass of the decoder-thread loop: releases every decoded frame, then feeds queued
     * packets while the codec has input buffers, and schedules itself again while work remains.
     */
    private void render(SecondScreenDecoder decoder) {
        decoder.renderPending = false;
        MediaCodec codec = decoder.codec;
        if (decoder.stopped || codec == null) {
            return;
        }
        // The view turns rendering on; a decoder without one decodes but draws nothing.
        Function0 output = decoder.outputCallback;
        boolean draw = output == null || Boolean.TRUE.equals(output.invoke());
        boolean progress = false;
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int index = codec.dequeueOutputBuffer(info, 0L);
                if (index >= 0) {
                    progress = true;
                    if (draw && info.size > 0) {
                        SecondScreenDecoder.releaseFrame(decoder, codec, index);
                        decoder.frameCounter.incrementAndGet();
                    } else {
                        codec.releaseOutputBuffer(index, false);
                    }
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
                // Format and buffer changes need nothing here: the codec renders to the surface.
            }
            while (!decoder.pendingFrames.isEmpty()) {
                int index = codec.dequeueInputBuffer(0L);
                if (index < 0) {
                    // Every input buffer is still with the codec; try again shortly.
                    decoder.stallCount++;
                    break;
                }
                QueuedVideoPacket queued = (QueuedVideoPacket) decoder.pendingFrames.removeFirst();
                MediaPacket packet = queued.packet;
                byte[] payload = packet.payload;
                ByteBuffer buffer = codec.getInputBuffer(index);
                progress = true;
                if (buffer == null || payload.length > buffer.capacity()) {
                    // The buffer goes back empty; without this frame the stream needs a keyframe.
                    codec.queueInputBuffer(index, 0, 0, queued.queuedAtNs / 1000L, 0);
                    decoder.pendingFrames.clear();
                    decoder.needsKeyframe = true;
                    Log.w("WingDeckDisplay", "Second Screen frame of " + payload.length + " bytes does not fit the decoder input");
                    break;
                }
                buffer.clear();
                buffer.put(payload);
                // Bit 0 of the packet flags marks a keyframe.
                int flags = (packet.header.flags & 1) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                codec.queueInputBuffer(index, 0, payload.length, queued.queuedAtNs / 1000L, flags);
            }
        } catch (Exception failure) {
            // A codec error restarts the decoder on the same surface; it waits for a keyframe.
            Log.w("WingDeckDisplay", "Second Screen decode failed; restarting the decoder", failure);
            decoder.releaseDecoder();
            decoder.configure(decoder.videoWidth, decoder.videoHeight);
            return;
        }
        this.idleRuns = progress ? 0 : this.idleRuns + 1;
        // Queued packets wait for input buffers; after the last one, output is still polled for a
        // short while so the final frames are drawn without waiting for the next packet.
        if (!decoder.pendingFrames.isEmpty()) {
            decoder.scheduleRender(progress ? 0L : RENDER_POLL_MS);
        } else if (this.idleRuns < RENDER_IDLE_RUNS) {
            decoder.scheduleRender(RENDER_POLL_MS);
        }
    }
}
