/*
 * Uploads pending analytics events when the handler runs it. It clears Analytics.flushScheduled
 * first and then, if analytics is still enabled, takes up to 25 of the oldest records off the
 * shared queue under its lock. Outside the lock it wraps them with a stored client id and fixed
 * metadata into one JSON body. It then enqueues an asynchronous POST with FontLoader as the
 * callback. Records are removed before the request is made and are not put back if it fails.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsFlushTask implements Runnable {

    /**
     * The argument is not stored; run uses only the static fields of Analytics.
     */
    public AnalyticsFlushTask(Analytics analytics) {}

    @Override
    public final void run() {
        try {
            // Cleared before anything can throw, so the next tracked event can schedule a new
            // flush.
            Analytics.flushScheduled = false;
            if (Analytics.isEnabled()) {
                ArrayList queue = Analytics.queue;
                List payload;
                synchronized (queue) {
                    int size = queue.size();
                    if (25 < size) {
                        ArrayList batch = new ArrayList(25);
                        int index = 0;
                        int size2 = queue.size();
                        int taken = 0;
                        while (index < size2) {
                            Object obj = queue.get(index);
                            index++;
                            batch.add(obj);
                            taken++;
                            if (taken == 25) {
                                break;
                            }
                        }
                        int size3 = batch.size();
                        if (size3 != 0) {
                            payload = size3 != 1 ? batch : kotlin.collections.CollectionsKt.listOf(batch.get(0));
                        } else {
                            payload = kotlin.collections.CollectionsKt.emptyList();
                        }
                    } else {
                        // A copy, so clearing the queue below leaves the payload intact.
                        payload = kotlin.collections.CollectionsKt.toList(queue);
                    }
                    // Done while still holding the lock, so track can't change the front of the
                    // queue between the copy and the removal.
                    queue.subList(0, payload.size()).clear();
                }
                if (!payload.isEmpty()) {
                    Context context = Analytics.applicationContext;
                    okhttp3.MediaType mediaType = null;
                    SharedPreferences prefs = context.getSharedPreferences("wingdeck.analytics", 0);
                    // Created once and saved, so later flushes reuse the same id.
                    String clientId = prefs.getString("client_id", null);
                    if (clientId == null) {
                        String uuid = UUID.randomUUID().toString();
                        prefs.edit().putString("client_id", uuid).apply();
                        clientId = uuid;
                    }
                    JSONObject body = new JSONObject()
                            .put("clientId", clientId)
                            .put("consent", true)
                            .put("platform", "android_legacy")
                            .put("appVersion", "0.1.9")
                            .put("buildType", "production")
                            .put("events", new JSONArray(payload));
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    // endpointBase has already dropped any trailing slash and events path, so the
                    // URL holds exactly one copy of the path.
                    builder.url(kotlin.text.StringsKt.trimEnd(Analytics.endpointBase(), '/') + "/v1/analytics/events");
                    try {
                        // If parsing fails, mediaType stays null and the body is sent without a
                        // content type.
                        mediaType = okhttp3.MediaType.get("application/json");
                    } catch (IllegalArgumentException ignored) {}
                    builder.method("POST", okhttp3.RequestBody.create(mediaType, body.toString()));
                    okhttp3.Request request = builder.build();
                    okhttp3.OkHttpClient client = Analytics.client;
                    client.newCall(request).enqueue(new FontLoader());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
