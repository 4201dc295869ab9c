/*
 * Decodes an H.264 stream for a second screen onto a SurfaceHolder's surface, keeping codec work
 * on one display-priority HandlerThread. Packets arrive through submitPacket from another thread
 * and are posted to that thread, where onFrame checks sequence continuity and keyframes, queues at
 * most six packets and schedules the render runnable. configure builds a decoder with
 * createDecoder once a valid surface exists, releaseFrame paces output buffers against frameRate,
 * and releaseDecoder drops the codec and resets per-stream state. Surface callbacks are forwarded
 * to the same thread, and surfaceDestroyed blocks until its release task has run.
 */
package app.ui;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import animation.DiscoveryProtocol;
import animation.SurfaceApi30;
import animation.SurfaceApi31;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import app.util.Results;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;
import keys.AccessoryKeyMapper;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class SecondScreenDecoder implements SurfaceHolder.Callback {
    private static final String TAG = "WingDeckDisplay";
    private static final String MIME_VIDEO_AVC = "video/avc";
    private static final float DEFAULT_FRAME_RATE = 60.0f;
    private static final float MINIMUM_FRAME_RATE = 1.0f;
    private static final float MAXIMUM_FRAME_RATE = 120.0f;

    public final ForwardingFunction touchSender;
    /**
     * Its looper backs handler, and each task this class posts runs on it one at a time, in
     * posting order.
     */
    public final HandlerThread decoderThread = new HandlerThread(
        "WingDeck-SecondScreen-Decoder",
        Process.THREAD_PRIORITY_DISPLAY
    );
    public final Handler handler;
    public final FrameTask frameCallback = new FrameTask(0, this);
    public final androidx.activity.TimedRunnable renderRunnable = new androidx.activity.TimedRunnable(15, this);
    public MediaCodec codec;
    public Surface surface;
    public CanvasTask releaseListener;
    public CanvasTask decodeListener;
    public boolean configured;
    /**
     * Starts true, so decoding begins only at a keyframe; it is set again after a sequence gap, a
     * queue overflow or a decoder release.
     */
    public boolean needsKeyframe = true;
    /**
     * Volatile because submitPacket reads it on the packet-reading thread, not on the decoder
     * thread.
     */
    public volatile boolean stopped;
    public boolean hadSurface;
    public int videoWidth = 1_920;
    public int videoHeight = 1_080;
    /**
     * Serves as the codec operating rate and, clamped to 1..120, sets the spacing of output
     * releases in releaseFrame.
     */
    public float frameRate = DEFAULT_FRAME_RATE;
    /**
     * The rate requested from the surface in requestSurfaceRate, separate from the codec rate.
     */
    public float surfaceRate = DEFAULT_FRAME_RATE;
    /**
     * Sequence of the last frame seen, kept to 32 bits; null means none yet, so the next frame
     * cannot count as a gap.
     */
    public Long lastFrameNumber;
    public boolean frameCallbackPosted;
    public final AtomicLong frameCounter = new AtomicLong();
    /**
     * Changed from false to true by the first successful output release, which is the moment
     * releaseListener fires.
     */
    public final AtomicBoolean releasing = new AtomicBoolean();
    public final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * QueuedVideoPacket entries waiting to be decoded, each with its arrival time; onFrame keeps
     * it at six or fewer.
     */
    public final ArrayDeque pendingFrames = new ArrayDeque();
    /**
     * True from a scheduleRender post until it is cleared, so repeated requests queue
     * renderRunnable only once.
     */
    public boolean renderPending;
    /**
     * Largest delay seen, in milliseconds, between a packet's header timestamp and the wall clock
     * when onFrame handles it.
     */
    public double lateness;
    /**
     * Render time of the last paced release in nanoseconds; 0 means none, and pacing then starts
     * fresh.
     */
    public long lastReleaseNanos;
    public int stallCount;
    public TouchInputMessage pendingMove;
    public Function0 outputCallback;

    public SecondScreenDecoder(ForwardingFunction touchSender) {
        this.touchSender = touchSender;
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        this.decoderThread.start();
        this.handler = new Handler(this.decoderThread.getLooper());
        this.outputCallback = new ContextReducer(0);
    }

    public static final void releaseFrame(
            SecondScreenDecoder secondScreenDecoder,
            MediaCodec mediaCodec,
            int frameIndex
    ) {
        // The render timestamp defaults to now; only the API 30+ path moves or records it.
        long renderTimestamp = System.nanoTime();
        Object releaseResult;

        try {
            // Below API 21 only the boolean overload exists, so the buffer is shown as soon as
            // possible; API 21 to 29 release at the current time without pacing.
            if (Build.VERSION.SDK_INT < 30) {
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaCodec.releaseOutputBuffer(frameIndex, renderTimestamp);
                } else {
                    mediaCodec.releaseOutputBuffer(frameIndex, true);
                }
            } else {
                long lastTimestamp = secondScreenDecoder.lastReleaseNanos;
                // At 60 fps this is 16,666,666 ns; a rate of 0 is clamped to 1, giving one second,
                // and 240 is clamped to 120, giving 8,333,333 ns.
                long frameDuration = (long) (1_000_000_000.0
                    / RangesKt.coerceIn(
                        secondScreenDecoder.frameRate,
                        MINIMUM_FRAME_RATE,
                        MAXIMUM_FRAME_RATE
                    ));

                // Keep consecutive frames at least one frame interval apart, but never more than two ahead
                if (lastTimestamp > 0L && renderTimestamp - lastTimestamp <= frameDuration) {
                    // Trace at 60 fps: last release at T and now T+5 ms, so the frame moves to
                    // T+16.67 ms, which stays under the cap of T+5 ms+33.33 ms.
                    renderTimestamp = Math.min(
                        Math.max(renderTimestamp, lastTimestamp + frameDuration),
                        frameDuration * 2 + renderTimestamp
                    );
                }

                mediaCodec.releaseOutputBuffer(frameIndex, renderTimestamp);
                secondScreenDecoder.lastReleaseNanos = renderTimestamp;
            }

            releaseResult = Unit.INSTANCE;
        } catch (Throwable failure) {
            releaseResult = ResultKt.createFailure(failure);
        }

        // The listener fires only after a successful release, and only while releasing is still
        // false; the flag is never cleared here.
        if (!(releaseResult instanceof Failure)
            && secondScreenDecoder.releasing.compareAndSet(false, true)
        ) {
            CanvasTask releaseListener = secondScreenDecoder.releaseListener;

            if (releaseListener != null) {
                releaseListener.invoke();
            }
        }

        // Release errors are logged rather than thrown, so they never reach the caller.
        Throwable failure = Results.exceptionOrNull(releaseResult);

        if (failure != null) {
            Log.w(TAG, "Second Screen output release failed", failure);
        }
    }

    /**
     * Picks a decoder from the platform codec list by fixed preference rules and creates it by
     * name; when no rule matches or that creation fails, the default AVC decoder is created, and
     * only errors from that last call leave this method.
     */
    public static MediaCodec createDecoder() throws IOException {
        Object result;

        try {
            // Codec infos are listed by index and narrowed by two mapper predicates; if listing
            // fails the list is empty, no rule matches and the default decoder is used.
            IntRange codecIndices = RangesKt.until(0, MediaCodecList.getCodecCount());
            Sequence indexSequence = CollectionsKt.asSequence(codecIndices);
            Sequence codecInfoSequence = SequencesKt.map(indexSequence, CodecInfoAtReference.INSTANCE);
            Sequence firstFilter = SequencesKt.filterNot(codecInfoSequence, new AccessoryKeyMapper(5));
            result = SequencesKt.toList(SequencesKt.filter(firstFilter, new AccessoryKeyMapper(6)));
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }

        List codecInfos = (List) (result instanceof Failure ? EmptyList.INSTANCE : result);
        // On API 22 and below the rules prefer the named software decoder, then any low-latency
        // codec; later versions prefer hardware codecs.
        boolean preferLowLatencyDecoders = Build.VERSION.SDK_INT <= 22;

        String preferredDecoder = null;
        ArrayList decoderOptions = new ArrayList(
            CollectionsKt.collectionSizeOrDefault(codecInfos, 10)
        );

        for (Object codecInfoObject : codecInfos) {
            MediaCodecInfo codecInfo = (MediaCodecInfo) codecInfoObject;
            boolean isHardware;

            // Before API 29 there is no hardware flag, so a codec counts as hardware unless its
            // name starts, ignoring case, with one of the three software prefixes.
            if (Build.VERSION.SDK_INT >= 29) {
                isHardware = codecInfo.isHardwareAccelerated();
            } else {
                String codecName = codecInfo.getName();
                Intrinsics.checkNotNullExpressionValue(codecName, "getName(...)");
                isHardware = !StringsKt.startsWith(codecName, "c2.android.", true)
                    && !StringsKt.startsWith(codecName, "c2.google.", true)
                    && !StringsKt.startsWith(codecName, "OMX.google.", true);
            }

            String codecName = codecInfo.getName();
            Intrinsics.checkNotNullExpressionValue(codecName, "getName(...)");

            boolean isLowLatency;

            // A low-latency name marks the codec at once; otherwise API 30+ queries its AVC
            // capabilities, and any failure there, e.g. no AVC support, counts as false.
            if (StringsKt.contains(codecName, "low_latency", true)
                || StringsKt.contains(codecName, "low-latency", true)) {
                isLowLatency = true;
            } else if (Build.VERSION.SDK_INT >= 30) {
                Object capabilityResult;

                try {
                    capabilityResult = androidx.activity.CodecApi30.isLowLatencySupported(
                        codecInfo.getCapabilitiesForType(
                            MIME_VIDEO_AVC
                        )
                    );
                } catch (Throwable failure) {
                    capabilityResult = ResultKt.createFailure(failure);
                }

                if (capabilityResult instanceof Failure) {
                    capabilityResult = Boolean.FALSE;
                }

                isLowLatency = (Boolean) capabilityResult;
            } else {
                isLowLatency = false;
            }

            decoderOptions.add(
                new DecoderOption(
                    codecName,
                    isHardware,
                    isLowLatency
                )
            );
        }

        // When this check matches, no other rule runs: if the platform decoder is absent,
        // preferredDecoder stays null and the default decoder is used.
        if (Build.VERSION.SDK_INT >= 35 && StringsKt.equals(Build.HARDWARE, "qcom", true)) {
            // Qualcomm devices on API 35+ use the platform AVC decoder when it is present
            Iterator iterator = codecInfos.iterator();

            // Each search loop stops at the first match, or breaks with nothing set once the
            // iterator runs out.
            while (true) {
                if (iterator.hasNext()) {
                    Object nextCodecInfo = iterator.next();

                    if (!Intrinsics.areEqual(
                        ((MediaCodecInfo) nextCodecInfo).getName(),
                        "c2.android.avc.decoder"
                    )) {
                        continue;
                    }

                    preferredDecoder = ((MediaCodecInfo) nextCodecInfo).getName();
                }

                break;
            }
        } else {
            if (preferLowLatencyDecoders) {
                Iterator iterator = decoderOptions.iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        Object nextDecoder = iterator.next();
                        DecoderOption decoderOption = (DecoderOption) nextDecoder;

                        if (!decoderOption.name.equals("OMX.google.h264.decoder")) {
                            continue;
                        }

                        preferredDecoder = decoderOption.name;
                    }

                    break;
                }

                // Fallback when the named decoder is absent: the first low-latency codec, hardware
                // or not.
                if (preferredDecoder == null) {
                    Iterator fallbackIterator = decoderOptions.iterator();

                    while (true) {
                        if (fallbackIterator.hasNext()) {
                            Object nextDecoder = fallbackIterator.next();

                            if (!((DecoderOption) nextDecoder).lowLatency) {
                                continue;
                            }

                            preferredDecoder = ((DecoderOption) nextDecoder).name;
                        }

                        break;
                    }
                }
            } else {
                Iterator iterator = decoderOptions.iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        Object nextDecoder = iterator.next();
                        DecoderOption decoderOption = (DecoderOption) nextDecoder;

                        // First choice is the first codec that is both hardware and low latency; a
                        // hardware codec without low latency is passed over here but can still win
                        // in the fallback below.
                        if (!decoderOption.hardware || !decoderOption.lowLatency) {
                            continue;
                        }

                        preferredDecoder = decoderOption.name;
                    }

                    break;
                }

                if (preferredDecoder == null) {
                    Iterator fallbackIterator = decoderOptions.iterator();

                    while (true) {
                        if (fallbackIterator.hasNext()) {
                            Object nextDecoder = fallbackIterator.next();

                            if (!((DecoderOption) nextDecoder).hardware) {
                                continue;
                            }

                            preferredDecoder = ((DecoderOption) nextDecoder).name;
                        }

                        break;
                    }
                }
            }
        }

        // Creating the chosen codec by name can still fail; that is logged and the default decoder
        // is tried instead.
        if (preferredDecoder != null) {
            Object decoderResult;

            try {
                decoderResult = MediaCodec.createByCodecName(
                    preferredDecoder
                );
            } catch (Throwable failure) {
                decoderResult = ResultKt.createFailure(failure);
            }

            if (!(decoderResult instanceof Failure)) {
                Log.i(
                    TAG,
                    "Using preferred Second Screen decoder: "
                        + preferredDecoder
                );
                return (MediaCodec) decoderResult;
            }

            Throwable decoderFailure = Results.exceptionOrNull(decoderResult);

            if (decoderFailure != null) {
                Log.w(
                    TAG,
                    "Unable to create preferred decoder " + preferredDecoder,
                    decoderFailure
                );
            }
        }

        Log.i(TAG, "Using default Second Screen AVC decoder");
        MediaCodec decoder = MediaCodec.createDecoderByType(MIME_VIDEO_AVC);
        Intrinsics.checkNotNullExpressionValue(decoder, "createDecoderByType(...)");
        return decoder;
    }

    /**
     * Requests surfaceRate from a valid surface on API 30+ through version-specific helpers; older
     * versions and invalid surfaces are skipped, and a failure is only logged.
     */
    public final void requestSurfaceRate(Surface surface) {
        if (Build.VERSION.SDK_INT >= 30 && surface.isValid()) {
            Object frameRateResult;

            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    SurfaceApi31.setFrameRate(
                        surface,
                        surfaceRate
                    );
                } else {
                    SurfaceApi30.setFrameRate(
                        surface,
                        surfaceRate
                    );
                }

                frameRateResult = Unit.INSTANCE;
            } catch (Throwable failure) {
                frameRateResult = ResultKt.createFailure(failure);
            }

            Throwable frameRateFailure = Results.exceptionOrNull(frameRateResult);

            if (frameRateFailure != null) {
                Log.w(
                    TAG,
                    "Unable to request " + surfaceRate + " Hz surface",
                    frameRateFailure
                );
            }
        }
    }

    /**
     * Runs on the decoder thread for each packet; with no codec the packet is dropped before any
     * sequence bookkeeping, so lastFrameNumber is left as it was.
     */
    public final void onFrame(MediaPacket mediaPacket, long receivedNanos) {
        MediaPacketHeader header = mediaPacket.header;
        MediaCodec codec = this.codec;

        if (codec == null) {
            return;
        }

        // Bit 0 of the header flags marks a keyframe.
        boolean isKeyFrame = (header.flags & 1) != 0;
        Long last = this.lastFrameNumber;
        // Sequences are compared as unsigned 32-bit values, so the step from 4,294,967,295 to 0 is
        // expected, while last 10 followed by 12 is a gap.
        long frameNumber = header.sequence & 4_294_967_295L;

        if (last != null && frameNumber != (4_294_967_295L & last + 1L)) {
            this.pendingFrames.clear();
            this.needsKeyframe = true;
            Log.w(
                TAG,
                "Second Screen frame gap after " + last + "; waiting for keyframe " + frameNumber
            );
        }

        this.lastFrameNumber = frameNumber;

        // While a keyframe is awaited, non-key packets are discarded; a keyframe clears older
        // queued packets because decoding restarts from it.
        if (!this.needsKeyframe || isKeyFrame) {
            if (isKeyFrame) {
                this.pendingFrames.clear();
                this.needsKeyframe = false;
            }

            // The queue holds at most 6 frames. Overflow only happens for non-key frames; it drops
            // the queued frames, which depend on each other, and turns the current frame away
            // until the next keyframe.
            while (this.pendingFrames.size() >= 6) {
                this.pendingFrames.clear();
                this.needsKeyframe = true;
            }

            if (!this.needsKeyframe || isKeyFrame) {
                this.pendingFrames.addLast(
                    new QueuedVideoPacket(
                        mediaPacket,
                        receivedNanos
                    )
                );
                scheduleRender(0L);
                // currentTimeMillis times 1000 puts the wall clock in microseconds to match
                // timestampUs, and dividing by 1000.0 gives milliseconds; e.g. a packet 40,000 µs
                // behind raises lateness to 40 ms if that is the largest yet.
                this.lateness = Math.max(
                    this.lateness,
                    (System.currentTimeMillis() * 1000L - header.timestampUs) / 1000.0
                );
            }
        }
    }

    /**
     * Hands a packet received on the reader thread to the decoder thread (StreamWorker mode 2
     * runs onFrame there), stamped with its arrival time. pendingCount counts the packets posted
     * but not yet handled; a stopped decoder or a quit thread takes none.
     */
    public final void submitPacket(MediaPacket mediaPacket) {
        if (this.stopped) {
            return;
        }
        this.pendingCount.incrementAndGet();
        if (!this.handler.post(new StreamWorker(this, mediaPacket, SystemClock.elapsedRealtimeNanos(), 2))) {
            this.pendingCount.decrementAndGet();
        }
    }

    /**
     * Forgets the sequence of the previous stream before a new start, on the decoder thread where
     * onFrame keeps it: the queue is dropped and decoding waits for the new stream's keyframe, so
     * its first sequence number is not taken for a gap.
     */
    public final void resetSequence() {
        this.handler.post(new HandlerThreadReleaser(this, 2));
    }

    /**
     * Posts renderRunnable at most once until renderPending is cleared; nothing is scheduled once
     * stopped, and a positive delay is in milliseconds.
     */
    public final void scheduleRender(long delay) {
        if (!this.stopped && !this.renderPending) {
            this.renderPending = true;

            if (delay > 0L) {
                this.handler.postDelayed(
                    this.renderRunnable,
                    delay
                );
            } else {
                this.handler.post(this.renderRunnable);
            }
        }
    }

    /**
     * Needs a valid surface and no configured codec; otherwise it does nothing, so repeated calls
     * leave a configured codec in place.
     */
    public final void configure(int width, int height) {
        Surface surface = this.surface;

        if (surface != null && !this.configured && surface.isValid()) {
            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                    MIME_VIDEO_AVC,
                    width,
                    height
                );

                // KEY_LOW_LATENCY exists from API 30, and operating rate and priority from API 23;
                // priority 0 asks for realtime handling.
                if (Build.VERSION.SDK_INT >= 30) {
                    mediaFormat.setInteger(
                        MediaFormat.KEY_LOW_LATENCY,
                        1
                    );
                }

                if (Build.VERSION.SDK_INT >= 23) {
                    mediaFormat.setFloat(
                        MediaFormat.KEY_OPERATING_RATE,
                        this.frameRate
                    );
                    mediaFormat.setInteger(
                        MediaFormat.KEY_PRIORITY,
                        0
                    );
                }

                Intrinsics.checkNotNullExpressionValue(
                    mediaFormat,
                    "apply(...)"
                );
                MediaCodec decoder = createDecoder();
                // Stored at once, so a failed configure or start still reaches releaseDecoder. This
                // runs on the decoder thread, as onFrame does, so no frame is fed meanwhile.
                this.codec = decoder;
                decoder.configure(
                    mediaFormat,
                    surface,
                    null,
                    0
                );
                decoder.start();
                this.configured = true;
                // Packets that queued while no codec was running now get a render pass.
                scheduleRender(0L);
            } catch (Exception failure) {
                // Any failure, including an IOException from createDecoder, ends in
                // releaseDecoder, which resets the state for a later attempt.
                Log.w(
                    TAG,
                    "Second Screen decoder configuration failed",
                    failure
                );
                releaseDecoder();
            }
        }
    }

    /**
     * Stops and releases the codec if one exists, logging errors instead of throwing, then resets
     * the per-stream fields whether or not that worked.
     */
    public final void releaseDecoder() {
        try {
            MediaCodec codec = this.codec;

            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException failure) {
                    // A codec in its error state cannot stop; it is still released below.
                    Log.w(TAG, "Second Screen decoder stop failed", failure);
                }
            }

            MediaCodec codec2 = this.codec;

            if (codec2 != null) {
                codec2.release();
            }
        } catch (Exception failure) {
            Log.w(TAG, "Second Screen decoder shutdown failed", failure);
        }

        this.codec = null;
        this.configured = false;
        // Removing the posted render and clearing renderPending lets the next scheduleRender post
        // again.
        this.handler.removeCallbacks(this.renderRunnable);
        this.renderPending = false;
        this.stallCount = 0;
        // With these reset, the next stream starts unpaced, without a previous sequence, and only
        // from a keyframe.
        this.lastReleaseNanos = 0L;
        this.pendingFrames.clear();
        this.lastFrameNumber = null;
        this.needsKeyframe = true;
    }

    /**
     * Holder callbacks arrive on the view's thread; the surface is handed to the decoder thread,
     * mode 1 here and 0 on creation, rather than used here.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        Surface surface = surfaceHolder.getSurface();
        SurfaceUpdater surfaceCallback = new SurfaceUpdater(
            this,
            surface,
            1
        );
        this.handler.post(surfaceCallback);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        Surface surface = surfaceHolder.getSurface();
        SurfaceUpdater surfaceCallback = new SurfaceUpdater(
            this,
            surface,
            0
        );
        this.handler.post(surfaceCallback);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        HandlerThreadReleaser handlerThreadReleaser = new HandlerThreadReleaser(this, 1);
        // The surface is gone once this returns, so the release on the decoder thread is waited for.
        FutureTask<Void> release = new FutureTask<>(handlerThreadReleaser, null);
        // If the post is refused because the looper has quit, nothing is awaited; otherwise get
        // blocks this thread until the release has run, and its errors or an interrupt are logged.
        if (this.handler.post(release)) {
            try {
                release.get();
            } catch (InterruptedException | ExecutionException failure) {
                Log.w(TAG, "Second Screen decoder release failed", failure);
            }
        }
    }
}
