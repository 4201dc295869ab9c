// Stands in for the analytics endpoint (the app's AnalyticsFlushTask: POST /v1/analytics/events with
// {clientId, consent, platform, appVersion, buildType, events[]}) on 127.0.0.1; it records each batch.
package stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class AnalyticsStandIn implements AutoCloseable {
    private final ReceivedLog log;
    private final boolean ownsLog;
    private MockWebServer server;
    private int port;

    public AnalyticsStandIn() {
        this(new ReceivedLog(), true);
    }

    public AnalyticsStandIn(ReceivedLog log) {
        this(log, false);
    }

    private AnalyticsStandIn(ReceivedLog log, boolean ownsLog) {
        this.log = log;
        this.ownsLog = ownsLog;
    }

    /** The port to listen on (0, the default, picks a free one). */
    public AnalyticsStandIn port(int port) {
        this.port = port;
        return this;
    }

    public AnalyticsStandIn start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        server.start(InetAddress.getByName(DesktopStandIn.HOST), port);
        log.note("analytics", "listening: " + baseUrl());
        return this;
    }

    /** The origin the app's analytics URL should use; batches go to baseUrl() + "/v1/analytics/events". */
    public String baseUrl() {
        return "http://" + DesktopStandIn.HOST + ":" + server.getPort();
    }

    public ReceivedLog log() {
        return log;
    }

    /** The batches received, in order. */
    public List<JsonObject> batches() {
        List<JsonObject> list = new ArrayList<>();
        for (ReceivedLog.Entry entry : log.received("analytics")) {
            if (entry.type.equals("batch")) {
                list.add(entry.data);
            }
        }
        return list;
    }

    /** The first batch at log index fromIndex or later, waiting up to timeoutMillis; null when none came. */
    public JsonObject awaitBatch(long fromIndex, long timeoutMillis) throws InterruptedException {
        ReceivedLog.Entry entry = log.await(fromIndex,
                e -> e.dir.equals("in") && e.channel.equals("analytics") && e.type.equals("batch"), timeoutMillis);
        return entry == null ? null : entry.data;
    }

    private MockResponse route(RecordedRequest request) {
        String method = request.getMethod() == null ? "" : request.getMethod();
        String path = request.getRequestUrl() == null ? String.valueOf(request.getPath()) : request.getRequestUrl().encodedPath();
        String bodyText = request.getBody().readUtf8();
        if (method.equals("POST") && path.endsWith("/v1/analytics/events")) {
            JsonObject batch = DesktopStandIn.parseObject(bodyText);
            if (batch != null && batch.has("events") && batch.get("events").isJsonArray()) {
                log.in("analytics", "batch", batch);
                return new MockResponse().setResponseCode(204);
            }
            JsonObject info = new JsonObject();
            info.addProperty("bodyText", bodyText);
            log.in("analytics", "rejected", info);
            return DesktopStandIn.error(400, "bad_batch");
        }
        JsonObject info = new JsonObject();
        info.addProperty("method", method);
        info.addProperty("path", request.getPath());
        log.in("analytics", method + " " + path, info);
        return DesktopStandIn.error(404, "not_found");
    }

    @Override
    public void close() {
        if (server != null) {
            try {
                server.shutdown();
            } catch (Throwable e) {
                log.note("analytics", "shutdown: " + e);
            }
        }
        if (ownsLog) {
            log.close();
        }
    }
}
