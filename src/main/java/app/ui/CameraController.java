/*
 * Encodes camera preview frames to H.264 with `MediaCodec` and hands each encoded frame to
 * `packetSink` as a `MediaPacket`. `configureEncoder` must run after `width` and `height` are set,
 * because it sizes the encoder from them. `queueFrame` throttles incoming frames, reorders their
 * chroma bytes and queues them. `drainOutput` then pulls finished output, caches the codec config
 * bytes and puts them in front of key frames. The shared `waitingForKeyFrame` flag holds back
 * delta frames until the sink has accepted a key frame. `release` tears down the camera and codec;
 * `setTorch` and `cancelPending` route their work through `workerHandler`.
 */
package app.ui;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import animation.DiscoveryProtocol;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public class CameraController {
    public CameraCaptureSettings activeSettings;
    public int sensorOrientation;
    public HandlerThread workerThread;
    public Handler workerHandler;
    public Camera camera;
    public MediaCodec codec;
    public int frameIndex;
    public boolean previewRunning;
    public int width;
    public int height;
    /**
     * True when the chosen encoder takes separate chroma planes; `queueFrame` reads it to pick the
     * byte layout.
     */
    public boolean planarFormat;
    /**
     * Time in microseconds, on the `elapsedRealtime` clock, of the last frame actually queued to
     * the encoder.
     */
    public long lastInputTime;
    /**
     * Volatile so that a write on one thread is visible to reads on other threads.
     */
    public volatile boolean flipSupported;
    public volatile boolean torchSupported;

    public final ForwardingFunction packetSink;
    public final CameraSettingsAction onStarted;
    public final PreferenceCallback settings;

    public Object modes = EmptyList.INSTANCE;

    /**
     * The selectable lenses (CameraLens) of the open camera. The legacy Camera API opened by
     * CameraStartTask reports none, so the list stays empty and the Lens button stays hidden.
     */
    public Object lenses = EmptyList.INSTANCE;

    /**
     * Bound to the main looper; `setTorch` uses it when no worker thread exists.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Codec config bytes, filled by `drainOutput` and cleared by `configureEncoder`, then prefixed
     * to every key frame.
     */
    public byte[] configBytes = new byte[0];

    public boolean waitingForKeyFrame = true;

    /**
     * Minimum gap between queued frames: 33,333 µs caps input at about 30 frames per second
     * (1,000,000 / 33,333 ≈ 30).
     */
    public long frameIntervalUs = 33333;

    /**
     * Incremented by `cancelPending` on every call, even when no worker exists.
     */
    public final AtomicInteger requestCount = new AtomicInteger();
    public Function0<Boolean> hasAccess = new ContextReducer(0);

    public CameraController(ForwardingFunction packetSink, CameraSettingsAction onStarted, PreferenceCallback settings) {
        this.packetSink = packetSink;
        this.onStarted = onStarted;
        this.settings = settings;
    }

    /**
     * Dequeues with a zero timeout, so it never blocks, and handles at most eight results per
     * call. It returns early as soon as no output is ready.
     */
    public static final void drainOutput(CameraController controller) throws IOException {
        MediaCodec mediaCodec = controller.codec;
        if (mediaCodec != null) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int attempt = 0;
            // Format-change and buffers-changed results also count toward the eight attempts.
            while (attempt < 8) {
                int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
                // INFO_OUTPUT_FORMAT_CHANGED is handled below by reading csd-0/csd-1, and
                // INFO_OUTPUT_BUFFERS_CHANGED just retries. Any other negative value means no
                // output is ready and ends the call.
                if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputIndex < 0) {
                        if (outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            return;
                        }
                    } else {
                        try {
                            // A duplicate is used so that changing its position and limit leaves
                            // the codec's own buffer untouched.
                            ByteBuffer outputBuffer = mediaCodec.getOutputBuffers()[outputIndex].duplicate();
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] data = new byte[bufferInfo.size];
                            outputBuffer.get(data);
                            int flags = bufferInfo.flags;
                            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // codec config data
                                controller.configBytes = DiscoveryProtocol.normalize(data);
                            } else if (data.length != 0) {
                                boolean keyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                                // frames are dropped until a key frame has been accepted
                                if (!controller.waitingForKeyFrame || keyFrame) {
                                    // Key frames carry the cached config bytes in front of the
                                    // frame data; delta frames carry nothing extra.
                                    byte[] prefix = keyFrame ? controller.configBytes : new byte[0];
                                    byte[] payload = ArraysKt.plus(prefix, DiscoveryProtocol.normalize(data));
                                    int length = payload.length;
                                    // Pre-incremented, so the first packet sent gets index 1; only
                                    // frames handed to the sink advance it.
                                    int index = ++controller.frameIndex;
                                    // Header fields: the camera channel code, a key flag of 1 or
                                    // 0, a short of 5 for key frames and 4 otherwise, the payload
                                    // length, the running index, wall-clock time in microseconds
                                    // (milliseconds × 1000) and 1.
                                    MediaPacket mediaPacket = new MediaPacket(new MediaPacketHeader(ChannelType.CAMERA_VIDEO.code, (byte) (keyFrame ? 1 : 0), (short) (keyFrame ? 5 : 4), length, index, System.currentTimeMillis() * 1000, 1), payload);
                                    // The sink's result sets the flag. A rejected frame, even a
                                    // delta frame, puts the controller back to waiting for the
                                    // next key frame.
                                    controller.waitingForKeyFrame = !((Boolean) controller.packetSink.invoke(mediaPacket)).booleanValue();
                                }
                            }
                        } finally {
                            // Runs even if the sink throws, so the output buffer always goes back
                            // to the codec.
                            mediaCodec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                } else {
                    // The config bytes are rebuilt from `csd-0` and then `csd-1`, each normalized.
                    // Missing keys are skipped, and if neither key exists `configBytes` ends up
                    // empty.
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    Intrinsics.checkNotNullExpressionValue(outputFormat, "getOutputFormat(...)");
                    Iterable keys = CollectionsKt.listOf(new String[]{"csd-0", "csd-1"});
                    ArrayList csdParts = new ArrayList();
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        ByteBuffer byteBuffer = outputFormat.getByteBuffer((String) it.next());
                        ByteBuffer copy;
                        byte[] csd = null;
                        // Reading from a duplicate leaves the format's buffer position unchanged.
                        if (byteBuffer != null && (copy = byteBuffer.duplicate()) != null) {
                            csd = new byte[copy.remaining()];
                            copy.get(csd);
                        }
                        if (csd != null) {
                            csdParts.add(csd);
                        }
                    }
                    byte[] combined = new byte[0];
                    Iterator it2 = csdParts.iterator();
                    while (it2.hasNext()) {
                        combined = ArraysKt.plus(combined, DiscoveryProtocol.normalize((byte[]) it2.next()));
                    }
                    controller.configBytes = combined;
                }
                attempt++;
            }
        }
    }

    /**
     * Lists every codec and keeps the encoders that support `video/avc`, matched
     * case-insensitively. It tries them in list order, semi-planar before planar. The first codec
     * that configures and starts wins, and the method returns.
     */
    public final void configureEncoder(int frameRate) {
        IntProgression codecRange = RangesKt.until(0, MediaCodecList.getCodecCount());
        ArrayList codecInfos = new ArrayList(CollectionsKt.collectionSizeOrDefault(codecRange, 10));
        Iterator it = codecRange.iterator();
        while (((IntProgressionIterator) it).hasNext()) {
            codecInfos.add(MediaCodecList.getCodecInfoAt(((IntProgressionIterator) it).nextInt()));
        }
        ArrayList avcEncoders = new ArrayList();
        for (Object item : codecInfos) {
            if (((MediaCodecInfo) item).isEncoder()) {
                String[] supportedTypes = ((MediaCodecInfo) item).getSupportedTypes();
                Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
                int length = supportedTypes.length;
                int typeIndex = 0;
                while (true) {
                    if (typeIndex >= length) {
                        break;
                    }
                    if (StringsKt.equals(supportedTypes[typeIndex], "video/avc", true)) {
                        avcEncoders.add(item);
                        break;
                    }
                    typeIndex++;
                }
            }
        }
        for (Object encoder : avcEncoders) {
            MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) encoder;
            // Semi-planar is tried first for each encoder.
            int[] candidates = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
            // Only candidate formats the encoder actually lists are kept, so an encoder that
            // supports neither format is skipped.
            int[] colorFormats = mediaCodecInfo.getCapabilitiesForType("video/avc").colorFormats;
            ArrayList colorFormatChoices = new ArrayList();
            for (int c = 0; c < 2; c++) {
                int candidate = candidates[c];
                Intrinsics.checkNotNull(colorFormats);
                int length2 = colorFormats.length;
                int formatIndex = 0;
                while (formatIndex < length2 && candidate != colorFormats[formatIndex]) {
                    formatIndex++;
                }
                if (formatIndex < length2) {
                    colorFormatChoices.add(Integer.valueOf(candidate));
                }
            }
            for (Object format : colorFormatChoices) {
                int colorFormat = ((Number) format).intValue();
                MediaCodec mediaCodec = null;
                try {
                    mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                    MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
                    videoFormat.setInteger("color-format", colorFormat);
                    // Bitrate is four bits per pixel, clamped to the range 0.5–5 Mbit/s. For
                    // example, 640×480 gives 1,228,800; 1920×1080 gives 8,294,400, clamped to
                    // 5,000,000; 320×240 gives 307,200, raised to 500,000.
                    videoFormat.setInteger("bitrate", RangesKt.coerceIn(this.width * this.height * 4, 500000, 5000000));
                    videoFormat.setInteger("frame-rate", frameRate);
                    // Requests a key frame every second.
                    videoFormat.setInteger("i-frame-interval", 1);
                    mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mediaCodec.start();
                    this.codec = mediaCodec;
                    this.planarFormat = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    // Cleared so that config bytes from an earlier encoder are never put in front
                    // of this encoder's key frames.
                    this.configBytes = new byte[0];
                    return;
                } catch (Exception exception) {
                    // On any failure the partly set-up codec is released, a failed release is
                    // swallowed, and the next format or encoder is tried.
                    if (mediaCodec != null) {
                        try {
                            mediaCodec.release();
                        } catch (Throwable error) {
                            ResultKt.createFailure(error);
                        }
                    }
                }
            }
        }
        // Reached only when no encoder and format pair could be started.
        throw new IllegalStateException("This device has no compatible H.264 camera encoder.");
    }

    /**
     * Expects a frame of width × height luma bytes followed by interleaved chroma byte pairs. It
     * returns quietly when there is no codec, when the frame comes too soon, or when no input
     * buffer is free.
     */
    public final void queueFrame(byte[] data) {
        MediaCodec mediaCodec = this.codec;
        if (mediaCodec == null) {
            return;
        }
        // This microsecond value serves both for throttling and as the presentation timestamp.
        long nowUs = SystemClock.elapsedRealtimeNanos() / 1000;
        // `lastInputTime` changes only when a frame is queued, so dropped frames do not push the
        // window forward.
        if (nowUs - this.lastInputTime < this.frameIntervalUs) {
            return;
        }
        int inputIndex = mediaCodec.dequeueInputBuffer(0L);
        if (inputIndex < 0) {
            return;
        }
        ByteBuffer byteBuffer = mediaCodec.getInputBuffers()[inputIndex];
        byteBuffer.clear();
        int width = this.width;
        int height = this.height;
        boolean planar = this.planarFormat;
        // Even dimensions are required because chroma is stored at half resolution in each
        // direction.
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int lumaSize = width * height;
        // 1.5 bytes per pixel: for 640×480, luma is 307,200 bytes, this value is 921,600, and the
        // frame is 460,800 bytes.
        int doubleFrameSize = lumaSize * 3;
        if (data.length < doubleFrameSize / 2) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The copy keeps the luma plane as it is and drops any bytes past the frame size.
        byte[] frame = Arrays.copyOf(data, doubleFrameSize / 2);
        Intrinsics.checkNotNullExpressionValue(frame, "copyOf(...)");
        // swap the interleaved chroma pairs, or split them into two planes for the planar format
        int chromaPairs = lumaSize / 4;
        for (int pair = 0; pair < chromaPairs; pair++) {
            int pairOffset = pair * 2;
            byte first = data[lumaSize + pairOffset];
            byte second = data[lumaSize + 1 + pairOffset];
            if (planar) {
                frame[lumaSize + pair] = second;
                frame[lumaSize + chromaPairs + pair] = first;
            } else {
                frame[lumaSize + pairOffset] = second;
                frame[lumaSize + pairOffset + 1] = first;
            }
        }
        // Checked before `put` so that an undersized buffer raises a clear message instead of a
        // buffer overflow.
        if (byteBuffer.remaining() < frame.length) {
            throw new IllegalStateException("Camera encoder input is too small.");
        }
        byteBuffer.put(frame);
        mediaCodec.queueInputBuffer(inputIndex, 0, frame.length, nowUs, 0);
        this.lastInputTime = nowUs;
    }

    /**
     * Every step has its own `try`, so one failure never skips the rest. The order is: preview
     * callback cleared, preview stopped, camera released, codec stopped, codec released.
     */
    public final void release() {
        this.previewRunning = false;
        try {
            Camera camera = this.camera;
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
            }
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        try {
            Camera camera2 = this.camera;
            if (camera2 != null) {
                camera2.stopPreview();
            }
        } catch (Throwable error2) {
            ResultKt.createFailure(error2);
        }
        try {
            Camera camera3 = this.camera;
            if (camera3 != null) {
                camera3.release();
            }
        } catch (Throwable error3) {
            ResultKt.createFailure(error3);
        }
        // Nulling the fields turns later `queueFrame` and `drainOutput` calls into no-ops.
        this.camera = null;
        try {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.stop();
            }
        } catch (Throwable error4) {
            ResultKt.createFailure(error4);
        }
        try {
            MediaCodec mediaCodec2 = this.codec;
            if (mediaCodec2 != null) {
                mediaCodec2.release();
            }
        } catch (Throwable error5) {
            ResultKt.createFailure(error5);
        }
        this.codec = null;
    }

    /**
     * With no worker thread, the result callback is posted to the main thread instead. Otherwise
     * the toggle runs as a `TorchToggleTask` on the worker.
     */
    public final void setTorch(boolean enabled, Function1<? super Boolean, Unit> result) {
        Handler handler = this.workerHandler;
        if (handler == null) {
            this.mainHandler.post(new androidx.activity.OwnerRunnable(7, result));
        } else {
            handler.post(new TorchToggleTask(this, enabled, result));
        }
    }

    public final void cancelPending() {
        this.requestCount.incrementAndGet();
        Handler handler = this.workerHandler;
        if (handler == null) {
            return;
        }
        // Queued worker tasks are removed before the new task is posted, so the new task survives
        // the clear.
        handler.removeCallbacksAndMessages(null);
        handler.post(new androidx.activity.OwnerRunnable(5, this));
    }
}
