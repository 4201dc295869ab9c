package app.ui;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;

public final class UdpReceiveLoop implements Runnable {
    public final /* synthetic */ InputStreamer client;
    public final /* synthetic */ int generation;
    public final /* synthetic */ String host;
    public final /* synthetic */ int port;

    public UdpReceiveLoop(InputStreamer client, int generation, String host, int port) {
        this.client = client;
        this.generation = generation;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void run() {
        InputStreamer streamer = this.client;
        int targetGeneration = this.generation;
        String targetHost = this.host;
        int targetPort = this.port;
        try {
            if (streamer.generation.get() != targetGeneration) {
                return;
            }
            DatagramSocket ds = new DatagramSocket();
            ds.connect(InetAddress.getByName(targetHost), targetPort);
            ds.setSoTimeout(0);
            if (streamer.generation.get() != targetGeneration) {
                ds.close();
                return;
            }
            streamer.socket = ds;
            byte[] buffer = new byte[64];
            while (!ds.isClosed() && streamer.socket == ds && streamer.generation.get() == targetGeneration) {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                ds.receive(dp);
                SecureSession session = streamer.session;
                boolean isValid = session != null ? InputStreamer.isValidServerPacket(Arrays.copyOf(buffer, dp.getLength()), session) : dp.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.MAGIC);
                if (isValid) {
                    long now = System.nanoTime();
                    streamer.lastSendTime = now;
                    if (dp.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.GAMEPAD_ACK_MAGIC)) {
                        streamer.lastGamepadAckTime = now;
                    }
                    if (dp.getLength() >= 4 && Arrays.equals(ArraysKt.copyOfRange(buffer, 0, 4), InputStreamer.TOUCH_ACK_MAGIC)) {
                        streamer.lastStatusTime = now;
                    }
                }
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
