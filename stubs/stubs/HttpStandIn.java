// Part of the stand-ins for the reward and analytics services: an HTTP server on 127.0.0.1 (MockWebServer)
// that hands each request to the stand-in's route and writes to a shared or own ReceivedLog.
package stubs;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

abstract class HttpStandIn<T extends HttpStandIn<T>> implements AutoCloseable {
    final ReceivedLog log;
    private final boolean ownsLog;
    private final String channel;
    MockWebServer server;
    private int port;

    HttpStandIn(ReceivedLog log, boolean ownsLog, String channel) {
        this.log = log;
        this.ownsLog = ownsLog;
        this.channel = channel;
    }

    abstract MockResponse route(RecordedRequest request);

    /** The origin, http://127.0.0.1:port. */
    String origin() {
        return "http://" + DesktopStandIn.HOST + ":" + server.getPort();
    }

    public abstract String baseUrl();

    /** The port to listen on (0, the default, picks a free one). */
    @SuppressWarnings("unchecked")
    public T port(int port) {
        this.port = port;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        server.start(InetAddress.getByName(DesktopStandIn.HOST), port);
        log.note(channel, "listening: " + baseUrl());
        return (T) this;
    }

    public ReceivedLog log() {
        return log;
    }

    @Override
    public void close() {
        if (server != null) {
            try {
                server.shutdown();
            } catch (Throwable e) {
                log.note(channel, "shutdown: " + e);
            }
        }
        if (ownsLog) {
            log.close();
        }
    }
}
