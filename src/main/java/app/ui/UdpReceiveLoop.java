/*
 * Runs one UDP receive session for an InputStreamer: opens a socket connected to host and port,
 * publishes it in streamer.socket, then stamps the streamer's timing fields with the arrival time
 * of each valid packet. The generation number ties the loop to one streamer session; once
 * streamer.generation moves on or another socket replaces this one, the loop stops at its next
 * check, which comes only after a receive returns since the timeout is 0. Any exception, including
 * the one receive throws on a closed socket, ends the run silently.
 */
package app.ui;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;

public final class UdpReceiveLoop implements Runnable {
    public final InputStreamer streamer;
    public final int generation;
    public final String host;
    public final int port;

    public UdpReceiveLoop(InputStreamer streamer, int generation, String host, int port) {
        this.streamer = streamer;
        this.generation = generation;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void run() {
        InputStreamer streamer = this.streamer;
        int targetGeneration = this.generation;
        String targetHost = this.host;
        int targetPort = this.port;
        try {
            if (streamer.generation.get() != targetGeneration) {
                return;
            }
            DatagramSocket socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(targetHost), targetPort);
            socket.setSoTimeout(0);
            // Checked again after the possibly slow name lookup and connect; a socket opened for
            // an outdated generation is closed instead of published.
            if (streamer.generation.get() != targetGeneration) {
                socket.close();
                return;
            }
            streamer.socket = socket;
            // One 64-byte buffer is reused for every packet; a longer datagram is cut to 64 bytes
            // and getLength gives the bytes actually stored.
            byte[] buffer = new byte[64];
            while (!socket.isClosed() && streamer.socket == socket && streamer.generation.get() == targetGeneration) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SecureSession session = streamer.session;
                // With a session, the copy trimmed to the packet length must pass
                // isValidServerPacket; without one, the packet only needs its first four bytes to
                // equal MAGIC.
                boolean isValid = session != null ? InputStreamer.isValidServerPacket(Arrays.copyOf(buffer, packet.getLength()), session) : packet.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.MAGIC);
                if (isValid) {
                    long now = System.nanoTime();
                    streamer.lastSendTime = now;
                    if (packet.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.GAMEPAD_ACK_MAGIC)) {
                        streamer.lastGamepadAckTime = now;
                    }
                    if (packet.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.TOUCH_ACK_MAGIC)) {
                        streamer.lastStatusTime = now;
                    }
                }
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
