/*
 * Collects allowed usage events into a small in-memory queue and schedules their upload. init must
 * run first, because it stores the context that the preference reads need; until then isEnabled is
 * false and track drops every event. track filters the name and parameters and appends a JSON
 * record to the queue under its lock. If no flush is pending, it then posts an AnalyticsFlushTask
 * on the main-thread handler 30 seconds later, and that task drains the queue and posts it with
 * the shared client.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvovan.controlpad.WingDeckApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Analytics {
   public static Context applicationContext;
   public static final Set allowedParams;
   /**
    * Set by track when it posts a flush and cleared by the flush task as it starts, so events
    * tracked in between join the pending flush.
    */
   public static boolean flushScheduled;
   public static final Analytics instance = new Analytics();
   /**
    * An event whose name is missing here is dropped without error.
    */
   public static final Set allowedEvents = kotlin.collections.SetsKt.setOf(new String[]{"wingdeck_app_started", "wingdeck_mode_viewed", "wingdeck_connection_changed", "wingdeck_pairing_result", "wingdeck_deck_action", "wingdeck_media_control", "wingdeck_subscription_result", "wingdeck_reward_result", "wingdeck_analytics_enabled", "wingdeck_runtime_error", "wingdeck_update_check", "wingdeck_update_flow"});
   public static final Handler handler;
   public static final okhttp3.OkHttpClient client;
   /**
    * Pending records of name and params; every access, here and in the flush task, locks on this
    * list.
    */
   public static final ArrayList queue;

   static {
      allowedParams = kotlin.collections.SetsKt.setOf(new String[]{"mode", "result", "transport", "action_type", "command", "source", "target_platform", "legacy", "store", "code"});
      handler = new Handler(Looper.getMainLooper());
      client = new okhttp3.OkHttpClient.Builder().build();
      queue = new ArrayList();
   }

   /** Where the events go unless the analytics_url setting says otherwise. */
   public static final String DEFAULT_ENDPOINT = "https://analytics-worker.example";
   /**
    * The flush appends this path, so endpointBase strips it from the setting to avoid doubling it.
    */
   public static final String EVENTS_PATH = "/v1/analytics/events";

   /**
    * The analytics service's base URL: the analytics_url setting of the wingdeck_settings
    * preferences (read on every flush, so tests can point it at 127.0.0.1), else DEFAULT_ENDPOINT.
    * The setting may name the service or the whole events endpoint; the flush adds EVENTS_PATH.
    */
   public static String endpointBase() {
      Context context = applicationContext;
      String url = context == null ? null : context.getSharedPreferences("wingdeck_settings", Context.MODE_PRIVATE).getString("analytics_url", null);
      if (url == null || url.trim().isEmpty()) {
         return DEFAULT_ENDPOINT;
      }
      // A setting of " host/v1/analytics/events/ " becomes "host/v1/analytics/events" here, then
      // "host" once the path is cut below.
      String base = kotlin.text.StringsKt.trimEnd(url.trim(), '/');
      if (base.endsWith(EVENTS_PATH)) {
         base = base.substring(0, base.length() - EVENTS_PATH.length());
      }
      return base;
   }

   /**
    * Read from preferences on every call; false when the flag was never written.
    */
   public static boolean isEnabled() {
      return applicationContext != null && applicationContext.getSharedPreferences("wingdeck.analytics", Context.MODE_PRIVATE).getBoolean("enabled", false);
   }

   public final void init(WingDeckApplication application) {
      Context context = application.getApplicationContext();
      applicationContext = context;
      if (isEnabled()) {
         track("wingdeck_app_started", kotlin.collections.MapsKt.emptyMap());
      }
   }

   /**
    * apply updates the in-memory preferences at once, so the track call below already passes
    * isEnabled. Disabling empties the queue, and a flush already posted then finds isEnabled false
    * and sends nothing.
    */
   public final void setEnabled(boolean enabled) {
      applicationContext.getSharedPreferences("wingdeck.analytics", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
      if (!enabled) {
         ArrayList lock = queue;
         synchronized (lock) {
            queue.clear();
         }
      } else {
         track("wingdeck_analytics_enabled", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("source", "android_preferences")));
      }
   }

   /**
    * Parameters are copied in the caller's map order, keeping only allowed keys, and Numbers and
    * Booleans skip the length check. Checked exceptions from JSONObject reach the caller unchanged
    * through sneakyThrow.
    */
   public final void track(String name, Map parameters) {
      try {
         if (isEnabled()) {
            if (allowedEvents.contains(name)) {
               JSONObject params = new JSONObject();
               LinkedHashMap filtered = new LinkedHashMap();
               Iterator iterator = parameters.entrySet().iterator();

               while (iterator.hasNext()) {
                  java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                  if (allowedParams.contains(entry.getKey())) {
                     filtered.put(entry.getKey(), entry.getValue());
                  }
               }

               iterator = filtered.entrySet().iterator();

               while (iterator.hasNext()) {
                  java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                  Object value = entry.getValue();
                  // Text values longer than 64 characters are not sent.
                  if (!(value instanceof Number) && !(value instanceof Boolean) && value.toString().length() > 64) {
                     continue;
                  }

                  params.put((String)entry.getKey(), value);
               }

               // Written after the caller's parameters, so it replaces any legacy value passed in.
               params.put("legacy", true);
               ArrayList lock = queue;
               synchronized (lock) {
                  queue.add(new JSONObject().put("name", name).put("params", params));

                  // Keeps only the 25 most recent events.
                  while (queue.size() > 25) {
                     // Index 0 is the oldest, so a 26th event evicts the first one queued.
                     queue.remove(0);
                  }
               }

               if (!flushScheduled) {
                  flushScheduled = true;
                  handler.postDelayed(new AnalyticsFlushTask(this), 30000L);
               }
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
