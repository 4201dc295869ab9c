package app.ui;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import events.UsbCallbacks;
import kotlin.text.Charsets;
import animation.PacketFramer;
import kotlin.Pair;

/**
 * One Runnable for several tasks chosen by mode. Its loops recheck session or generation and stop
 * once the owner has moved on.
 */
public final class StreamWorker implements Runnable {
    public final int mode;
    public final Object owner;
    public final long session;
    public final Object stream;

    public StreamWorker(Object obj, long j, Object obj2, int i) {
        this.mode = i;
        this.owner = obj;
        this.session = j;
        this.stream = obj2;
    }

    public StreamWorker(Object obj, Object obj2, long j, int i) {
        this.mode = i;
        this.owner = obj;
        this.stream = obj2;
        this.session = j;
    }

    /**
     * Always mode 1, the AudioRecord capture loop.
     */
    public StreamWorker(AudioSession audioSession, long j, AudioRecord audioRecord) {
        this.mode = 1;
        this.owner = audioSession;
        this.session = j;
        this.stream = audioRecord;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    AudioSession audioSession = (AudioSession) this.owner;
                    long j = this.session;
                    AudioTrack audioTrack2 = (AudioTrack) this.stream;
                    // -16 is THREAD_PRIORITY_URGENT_AUDIO.
                    android.os.Process.setThreadPriority(-16);
                    int i = 0;
                    while (audioSession.session == j && audioSession.playing) {
                        // The 20 ms timeout lets the loop notice a session change even when no
                        // audio arrives.
                        Pair pair = (Pair) audioSession.queue.poll(20L, TimeUnit.MILLISECONDS);
                        // Chunks older than 60 ms are dropped
                        if (pair != null && System.nanoTime() - ((Number) pair.getFirst()).longValue() <= 60000000L) {
                            int i2 = 0;
                            // write may take only part of the chunk, so the offset advances; a
                            // zero or negative return drops the rest.
                            while (i2 < ((byte[]) pair.getSecond()).length && audioSession.session == j && audioSession.playing) {
                                Object obj = pair.getSecond();
                                int iWrite = audioTrack2.write((byte[]) obj, i2, ((byte[]) obj).length - i2);
                                if (iWrite <= 0) {
                                    break;
                                }
                                i2 += iWrite;
                                // Two bytes per frame, so 1920 written bytes count as 960 frames.
                                audioSession.sentFrames += iWrite / 2;
                                // Playback starts once, after 960 frames are buffered.
                                if (i == 0 && audioSession.sentFrames >= 960L) {
                                    audioTrack2.play();
                                    i = 1;
                                }
                            }
                        }
                    }
                    return;
                case 1:
                    AudioSession audioSession2 = (AudioSession) this.owner;
                    long jLongValue = this.session;
                    AudioRecord audioRecord = (AudioRecord) this.stream;
                    android.os.Process.setThreadPriority(-16);
                    byte[] bArr = new byte[960];
                    int i3 = 0;
                    while (audioSession2.session == jLongValue && audioSession2.capturing) {
                        // Reads up to 960 bytes; empty, failed or odd-length reads are skipped.
                        int i4 = audioRecord.read(bArr, 0, 960);
                        if (i4 > 0 && i4 % 2 == 0) {
                            // Prefix the PCM data with a 12-byte header
                            byte[] bArrArray = ByteBuffer.allocate(i4 + 12).order(ByteOrder.BIG_ENDIAN).putInt(48000).put((byte) 1).put((byte) 1).putShort((short) 0).putInt((int) jLongValue).put(bArr, 0, i4).array();
                            ForwardingFunction forwardingFunction = audioSession2.callback;
                            int length = bArrArray.length;
                            long jCurrentTimeMillis = System.currentTimeMillis();
                            // Timestamp is wall-clock milliseconds times 1000, i.e. microseconds.
                            // i3 counts packets from 0 per worker.
                            forwardingFunction.invoke(new MediaPacket(new MediaPacketHeader((byte) 2, (byte) 0, (short) 0, length, i3, jCurrentTimeMillis * 1000, 9), bArrArray));
                            i3++;
                        }
                    }
                    return;
                case 2:
                    SecondScreenDecoder secondScreenDecoder = (SecondScreenDecoder) this.owner;
                    MediaPacket mediaPacket = (MediaPacket) this.stream;
                    long j2 = this.session;
                    try {
                        if (!secondScreenDecoder.stopped) {
                            secondScreenDecoder.onFrame(mediaPacket, j2);
                        }
                    } finally {
                        // In finally so each run lowers pendingCount exactly once, even when
                        // stopped or when onFrame throws.
                        secondScreenDecoder.pendingCount.decrementAndGet();
                    }
                    return;
                case 3:
                    AccessoryConnection accessoryConnection = (AccessoryConnection) this.owner;
                    long j3 = this.session;
                    byte[] bytes = (byte[]) this.stream;
                    // Bytes from an older generation are dropped without decoding.
                    if (accessoryConnection.generation.get() == j3) {
                        UsbCallbacks animatedViewHolder = accessoryConnection.callbacks;
                        Charset charset = Charsets.UTF_8;
                        String message = new String(bytes, charset);
                        animatedViewHolder.client.handleMessage(message);
                    }
                    return;
                default:
                    AccessoryConnection accessoryConnection2 = (AccessoryConnection) this.owner;
                    FileInputStream fileInputStream = (FileInputStream) this.stream;
                    long j4 = this.session;
                    try {
                        // 64 KiB per read. read returns -1 at end of stream, and zero-length reads
                        // are skipped.
                        byte[] bArr2 = new byte[65536];
                        PacketFramer packetFramer = new PacketFramer(new UsbPacketHandler(accessoryConnection2, j4));
                        while (accessoryConnection2.generation.get() == j4) {
                            int i5 = fileInputStream.read(bArr2);
                            if (i5 < 0) {
                                break;
                            }
                            if (i5 != 0) {
                                packetFramer.feed(bArr2, i5);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("WingDeckUSB", "USB accessory read stopped; reopening", e);
                    }
                    // Reached after the loop ends or an Exception is logged; an Error skips it.
                    accessoryConnection2.resetConnection(true, true, Long.valueOf(j4));
                    return;
            }
        } catch (Throwable th) {
            // Rethrows unchanged, including checked ones such as InterruptedException from poll.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
