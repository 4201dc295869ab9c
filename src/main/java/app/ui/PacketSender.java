/*
 * Sends the whole payload as one UDP datagram on the given socket when run. All three mode
 * branches do the same send. Any failure is wrapped by ResultKt.createFailure and goes no further,
 * so run never throws and callers get no signal that a send failed.
 */
package app.ui;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import animation.DiscoveryProtocol;
import kotlin.ResultKt;

public final class PacketSender implements Runnable {
    public final int mode;
    public final DatagramSocket socket;
    public final byte[] payload;

    public PacketSender(InputStreamer inputStreamer, DatagramSocket socket, byte[] payload, int mode) {
        this.mode = mode;
        this.socket = socket;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // mode only selects a branch, and every branch sends the same packet.
        switch (this.mode) {
            case 0:
                DatagramSocket socket0 = this.socket;
                byte[] payload0 = this.payload;
                try {
                    // The packet has no address, so the socket must already be connected. On an
                    // unconnected socket send throws, and the catch below absorbs it.
                    socket0.send(new DatagramPacket(payload0, payload0.length));
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                break;
            case 1:
                DatagramSocket socket1 = this.socket;
                byte[] payload1 = this.payload;
                try {
                    socket1.send(new DatagramPacket(payload1, payload1.length));
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                break;
            default:
                DatagramSocket socket2 = this.socket;
                byte[] payload2 = this.payload;
                try {
                    socket2.send(new DatagramPacket(payload2, payload2.length));
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                break;
        }
    }
}
