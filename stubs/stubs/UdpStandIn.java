// Part of the stand-ins for the desktop companion's UDP side (discovery, input lane): a datagram socket on
// the given host and port, read by the stand-in's own loop on a daemon thread.
package stubs;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class UdpStandIn implements AutoCloseable {
    private final String threadName;
    private DatagramSocket socket;

    UdpStandIn(String threadName) {
        this.threadName = threadName;
    }

    /** Reads datagrams from the bound socket until it closes. */
    abstract void receiveLoop(DatagramSocket socket);

    /** Binds host:port (0 = any free port) and starts receiving. */
    public synchronized void start(String host, int port) throws IOException {
        DatagramSocket bound = new DatagramSocket(null);
        try {
            bound.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (IOException e) {
            bound.close();
            throw e;
        }
        socket = bound;
        Thread thread = new Thread(() -> receiveLoop(bound), threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
