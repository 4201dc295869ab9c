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

    public UsbPacketHandler(AccessoryConnection accessory, long j) {
        this.accessory = accessory;
        this.sessionId = j;
    }

    @Override
    public final Object invoke(Object obj) {
        AccessoryConnection this$0 = accessory;
        long sessionId = this.sessionId;
        byte[] p0 = (byte[]) obj;
        Intrinsics.checkNotNullParameter(p0, "payload");
        // Packets from another generation, or arriving after close, are dropped; the check and the
        // lastInputAt update share the accessory's lock.
        synchronized (this$0) {
            if (this$0.generation.get() != sessionId || !this$0.isUsbOpen()) return Unit.INSTANCE;
            this$0.lastActivityAt.set(SystemClock.elapsedRealtime());
        }
        // The connection task is posted only when beginHandshake returns true for this session.
        if (this$0.startDetection(sessionId)) {
            Log.i("WingDeckUSB", "USB accessory received first packet: " + p0.length + " bytes");
            this$0.mainHandler.post(new ConnectionTask(this$0, sessionId, 0));
        }
        // Binary media frames start with the "WDMP" magic; other payloads are posted to the handler.
        if (p0.length >= 4 && p0[0] == 'W' && p0[1] == 'D' && p0[2] == 'M' && p0[3] == 'P') {
            // The generation is checked again because it can change after the lock is released.
            if (this$0.generation.get() == sessionId) {
                MediaPacket frame = DiscoveryProtocol.parseMediaFrame(p0);
                if (frame != null) {
                    WingDeckApplication application = this$0.callbacks.client.uiCallback;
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
            this$0.mainHandler.post(new StreamWorker(this$0, sessionId, p0, 3));
        }
        return Unit.INSTANCE;
    }
}
