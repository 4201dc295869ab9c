package app.ui;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import animation.DiscoveryProtocol;
import kotlin.ResultKt;

/**
 * Sends payload as one datagram. The socket must already be connected, because the packet carries
 * no address.
 */
public final class PacketSender implements Runnable {
    public final int mode;
    public final DatagramSocket socket;
    public final byte[] payload;

    public PacketSender(InputStreamer inputStreamer, DatagramSocket datagramSocket, byte[] bArr, int i) {
        this.mode = i;
        this.socket = datagramSocket;
        this.payload = bArr;
    }

    @Override
    public final void run() {
        // All modes perform the same send. A failure goes to createFailure and the result is
        // discarded, so run never throws from send.
        switch (this.mode) {
            case 0:
                DatagramSocket datagramSocket0 = this.socket;
                byte[] bArr = this.payload;
                try {
                    datagramSocket0.send(new DatagramPacket(bArr, bArr.length));
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                break;
            case 1:
                DatagramSocket datagramSocket = this.socket;
                byte[] bArr2 = this.payload;
                try {
                    datagramSocket.send(new DatagramPacket(bArr2, bArr2.length));
                } catch (Throwable th2) {
                    ResultKt.createFailure(th2);
                }
                break;
            default:
                DatagramSocket datagramSocket2 = this.socket;
                byte[] bArr3 = this.payload;
                try {
                    datagramSocket2.send(new DatagramPacket(bArr3, bArr3.length));
                } catch (Throwable th3) {
                    ResultKt.createFailure(th3);
                }
                break;
        }
    }
}
