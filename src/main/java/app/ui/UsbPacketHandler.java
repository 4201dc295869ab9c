package app.ui;

import android.os.SystemClock;
import android.util.Log;

import animation.DiscoveryProtocol;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives USB packets for one session; sessionId is the generation value that packets are matched
 * against.
 */
public final class UsbPacketHandler implements Function1 {

    public final AccessoryConnection accessory;
    public final long sessionId;

    public UsbPacketHandler(AccessoryConnection accessory, long sessionId) {
        this.accessory = accessory;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke(Object obj) {
        AccessoryConnection connection = accessory;
        long sessionId = this.sessionId;
        byte[] payload = (byte[]) obj;
        Intrinsics.checkNotNullParameter(payload, "payload");
        // Packets from another generation, or arriving after close, are dropped; the check and the
        // lastActivityAt update share the accessory's lock.
        synchronized (connection) {
            if (connection.generation.get() != sessionId || !connection.isUsbOpen()) return Unit.INSTANCE;
            connection.lastActivityAt.set(SystemClock.elapsedRealtime());
        }
        // The connection task is posted only when startDetection returns true for this session.
        if (connection.startDetection(sessionId)) {
            Log.i("WingDeckUSB", "USB accessory received first packet: " + payload.length + " bytes");
            connection.mainHandler.post(new ConnectionTask(connection, sessionId, 0));
        }
        // Binary media frames start with the "WDMP" magic; other payloads are posted to the handler.
        if (payload.length >= 4 && payload[0] == 'W' && payload[1] == 'D' && payload[2] == 'M' && payload[3] == 'P') {
            // The generation is checked again because it can change after the lock is released.
            if (connection.generation.get() == sessionId) {
                MediaPacket frame = DiscoveryProtocol.parseMediaFrame(payload);
                if (frame != null) {
                    WingDeckApplication application = connection.callbacks.client.uiCallback;
                    if (application != null) {
                        MainActivity activity = application.mainActivity;
                        if (activity != null) {
                            activity.onMediaFrame(frame);
                        }
                    }
                }
            }
        } else {
            // Non-media payloads go through mainHandler, while media frames are delivered directly
            // on this thread.
            connection.mainHandler.post(new StreamWorker(connection, sessionId, payload, 3));
        }
        return Unit.INSTANCE;
    }
}
