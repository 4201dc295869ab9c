/*
 * A Runnable whose mode chooses one of five jobs, with owner, stream and session reinterpreted for
 * each. Mode 0 moves queued audio from an AudioSession into an AudioTrack. Mode 1 reads microphone
 * PCM, adds a header and forwards each packet through the session's callback. Mode 2 hands one
 * MediaPacket to a SecondScreenDecoder. Mode 3 delivers one USB text message. Any other mode reads
 * a USB accessory stream and feeds it to a PacketFramer. The loops and the USB delivery check a
 * session or generation number, so changing that number on the owner ends an older worker. Any
 * Throwable escaping a mode is rethrown without wrapping.
 */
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

public final class StreamWorker implements Runnable {
    public final int mode;
    public final Object owner;
    public final long session;
    public final Object stream;

    /**
     * This constructor and the next store the same four fields and differ only in whether session
     * or stream comes first.
     */
    public StreamWorker(Object owner, long session, Object stream, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.session = session;
        this.stream = stream;
    }

    public StreamWorker(Object owner, Object stream, long session, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.stream = stream;
        this.session = session;
    }

    /**
     * This constructor always builds a capture worker (mode 1).
     */
    public StreamWorker(AudioSession audioSession, long session, AudioRecord audioRecord) {
        this.mode = 1;
        this.owner = audioSession;
        this.session = session;
        this.stream = audioRecord;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    AudioSession audioSession = (AudioSession) this.owner;
                    long session = this.session;
                    AudioTrack track = (AudioTrack) this.stream;
                    // Both audio modes raise the thread to audio priority before their loops
                    // start.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    int playbackStarted = 0;
                    // The loop ends once the session changes or playing turns false. Because the
                    // poll waits at most 20 ms, this check repeats at least every 20 ms even when
                    // the queue stays empty.
                    while (audioSession.session == session && audioSession.playing) {
                        // Each queue entry pairs a System.nanoTime() stamp with PCM bytes. The
                        // check below drops stale entries: one stamped at t and polled at t + 75
                        // ms is skipped unplayed.
                        Pair pair = (Pair) audioSession.queue.poll(20L, TimeUnit.MILLISECONDS);
                        // Chunks older than 60 ms are dropped
                        if (pair != null && System.nanoTime() - ((Number) pair.getFirst()).longValue() <= 60000000L) {
                            int offset = 0;
                            while (offset < ((byte[]) pair.getSecond()).length && audioSession.session == session && audioSession.playing) {
                                Object chunk = pair.getSecond();
                                // write may accept only part of a chunk, so offset advances by the
                                // bytes written. A result of 0 or less abandons the rest of the
                                // chunk.
                                int written = track.write((byte[]) chunk, offset, ((byte[]) chunk).length - offset);
                                if (written <= 0) {
                                    break;
                                }
                                offset += written;
                                // Each frame is counted as 2 bytes: 480 bytes written adds 240 to
                                // sentFrames.
                                audioSession.sentFrames += written / 2;
                                // Playback starts once, after at least 960 frames have been
                                // written. With 480-byte chunks that is after the fourth chunk.
                                if (playbackStarted == 0 && audioSession.sentFrames >= 960L) {
                                    track.play();
                                    playbackStarted = 1;
                                }
                            }
                        }
                    }
                    return;
                case 1:
                    AudioSession audioSession2 = (AudioSession) this.owner;
                    long captureSession = this.session;
                    AudioRecord audioRecord = (AudioRecord) this.stream;
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    // The buffer is reused for every read, and each read asks for at most 960
                    // bytes.
                    byte[] pcm = new byte[960];
                    int packetIndex = 0;
                    while (audioSession2.session == captureSession && audioSession2.capturing) {
                        int pcmBytes = audioRecord.read(pcm, 0, 960);
                        // Reads that fail (negative), return nothing, or return an odd byte count
                        // are skipped and do not use up a packet index.
                        if (pcmBytes > 0 && pcmBytes % 2 == 0) {
                            // Prefix the PCM data with a 12-byte header
                            byte[] packet = ByteBuffer.allocate(pcmBytes + 12).order(ByteOrder.BIG_ENDIAN).putInt(48000).put((byte) 1).put((byte) 1).putShort((short) 0).putInt((int) captureSession).put(pcm, 0, pcmBytes).array();
                            // The header built above holds, big-endian, int 48000, byte 1, byte 1,
                            // short 0 and the low 32 bits of captureSession: 4 + 1 + 1 + 2 + 4 =
                            // 12 bytes. A full 960-byte read therefore becomes a 972-byte packet.
                            ForwardingFunction forwardingFunction = audioSession2.callback;
                            // This length counts the header as well as the PCM bytes.
                            int length = packet.length;
                            long nowMillis = System.currentTimeMillis();
                            // Timestamp is wall-clock milliseconds times 1000, i.e. microseconds.
                            // packetIndex counts packets from 0 per worker.
                            forwardingFunction.invoke(new MediaPacket(new MediaPacketHeader((byte) 2, (byte) 0, (short) 0, length, packetIndex, nowMillis * 1000, 9), packet));
                            // The index is advanced only for packets that were actually forwarded.
                            packetIndex++;
                        }
                    }
                    return;
                case 2:
                    SecondScreenDecoder secondScreenDecoder = (SecondScreenDecoder) this.owner;
                    MediaPacket mediaPacket = (MediaPacket) this.stream;
                    // In this mode the session field holds the time the packet was received, in
                    // nanoseconds.
                    long receivedNanos = this.session;
                    try {
                        // A stopped decoder skips the frame but still reaches the decrement below.
                        if (!secondScreenDecoder.stopped) {
                            secondScreenDecoder.onFrame(mediaPacket, receivedNanos);
                        }
                    } finally {
                        // The finally block makes pendingCount go down once per task, even when
                        // onFrame throws.
                        secondScreenDecoder.pendingCount.decrementAndGet();
                    }
                    return;
                case 3:
                    AccessoryConnection accessoryConnection = (AccessoryConnection) this.owner;
                    long generation = this.session;
                    byte[] bytes = (byte[]) this.stream;
                    // A message whose generation is no longer current is dropped without being
                    // decoded. A current one is decoded as UTF-8 and passed to the client's
                    // handleMessage.
                    if (accessoryConnection.generation.get() == generation) {
                        UsbCallbacks callbacks = accessoryConnection.callbacks;
                        Charset charset = Charsets.UTF_8;
                        String message = new String(bytes, charset);
                        callbacks.client.handleMessage(message);
                    }
                    return;
                default:
                    AccessoryConnection accessoryConnection2 = (AccessoryConnection) this.owner;
                    FileInputStream fileInputStream = (FileInputStream) this.stream;
                    long readGeneration = this.session;
                    try {
                        // One 64 KiB buffer is reused for every read. The framer's handler is
                        // bound to this read generation.
                        byte[] readBuffer = new byte[65536];
                        PacketFramer packetFramer = new PacketFramer(new UsbPacketHandler(accessoryConnection2, readGeneration));
                        while (accessoryConnection2.generation.get() == readGeneration) {
                            // read blocks until data arrives. -1 (end of stream) leaves the loop,
                            // and 0 bytes are not fed to the framer.
                            int bytesRead = fileInputStream.read(readBuffer);
                            if (bytesRead < 0) {
                                break;
                            }
                            if (bytesRead != 0) {
                                packetFramer.feed(readBuffer, bytesRead);
                            }
                        }
                    } catch (Exception e) {
                        // A failed read is logged, and control then falls through to the reset,
                        // just as at end of stream.
                        Log.w("WingDeckUSB", "USB accessory read stopped; reopening", e);
                    }
                    // The reset runs after end of stream, after an exception, or after the
                    // generation changes, and it is passed the generation this reader belonged to.
                    accessoryConnection2.resetConnection(true, true, Long.valueOf(readGeneration));
                    return;
            }
        } catch (Throwable th) {
            // Checked exceptions, such as InterruptedException from the queue poll in mode 0,
            // leave run() unchanged instead of being wrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so this throws the original object as it is.
        throw (T) thrown;
    }
}
