/*
 * Writes one length-prefixed frame to a USB accessory stream on whatever thread runs it. The frame
 * is a 4-byte big-endian length from writeInt followed by the bytes, so a 1000-byte payload puts
 * 1004 bytes on the stream. The write is skipped if the connection has moved to a newer generation
 * or has closed.
 */
package app.ui;

import android.util.Log;

import java.io.DataOutputStream;

public final class UsbWriteTask implements Runnable {
    public final AccessoryConnection connection;
    public final long generation;
    public final boolean needsHandshake;
    public final DataOutputStream stream;
    public final byte[] data;

    public UsbWriteTask(AccessoryConnection connection, long generation, boolean needsHandshake, DataOutputStream stream, byte[] data) {
        this.connection = connection;
        this.generation = generation;
        this.needsHandshake = needsHandshake;
        this.stream = stream;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AccessoryConnection connection = this.connection;
        long generation = this.generation;
        boolean needsHandshake = this.needsHandshake;
        DataOutputStream stream = this.stream;
        byte[] data = this.data;
        try {
            // Only write while this session is still current and open.
            if (connection.generation.get() == generation && connection.isUsbOpen() && (!needsHandshake || connection.isDetecting())) {
                stream.writeInt(data.length);
                stream.write(data);
                stream.flush();
            }
        } catch (Exception e) {
            Log.w("WingDeckUSB", "USB accessory write failed; reopening", e);
            // A failed write resets the connection for the same generation the write was queued
            // under.
            connection.resetConnection(true, true, generation);
        } finally {
            // Releases data.length from byteBudget on every path, whether the frame was written,
            // skipped or failed.
            connection.byteBudget.release(generation, data.length);
        }
    }
}
