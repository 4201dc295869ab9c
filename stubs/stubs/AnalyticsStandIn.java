// Stands in for the analytics endpoint (the app's AnalyticsFlushTask: POST /v1/analytics/events with
// {clientId, consent, platform, appVersion, buildType, events[]}) on 127.0.0.1; it records each batch.
package stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class AnalyticsStandIn extends HttpStandIn<AnalyticsStandIn> {
    public AnalyticsStandIn() {
        this(new ReceivedLog(), true);
    }

    public AnalyticsStandIn(ReceivedLog log) {
        this(log, false);
    }

    private AnalyticsStandIn(ReceivedLog log, boolean ownsLog) {
        super(log, ownsLog, "analytics");
    }

    /** The origin the app's analytics URL should use; batches go to baseUrl() + "/v1/analytics/events". */
    @Override
    public String baseUrl() {
        return origin();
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

    @Override
    MockResponse route(RecordedRequest request) {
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
}
