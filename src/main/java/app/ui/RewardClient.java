package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.core.StateHolder;
import app.util.Results;

import com.google.gson.Gson;
import com.ralvovan.controlpad.RewardEntitlement;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Client of the reward service, which keeps the Premium and ad-free entitlements (the redeem
 * dialog calls it the Premium code service). Requests go to the base URL in the setting
 * reward_base_url of the wingdeck_settings preferences, read on every request. Answers arrive
 * through a StateHolder kind-12 callback as a Result of RewardEntitlement; RequestCallback stores
 * them here. adFreeSeconds is the ad-free time left at syncedAtMillis (elapsedRealtime), which
 * StateHolder.remainingSeconds counts down from.
 */
public class RewardClient {
    public static final String SETTINGS = "wingdeck_settings";
    public static final String BASE_URL_SETTING = "reward_base_url";
    public static final String DEFAULT_BASE_URL = "https://reward-worker.example/";
    public static final int CODE_LENGTH = 20;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // Redemption cooldown after a failed attempt: 10 s, doubling per further failure, at most 5 min.
    public static final long FIRST_COOLDOWN_SECONDS = 10L;
    public static final long MAX_COOLDOWN_SECONDS = 300L;

    public final Context context;
    public final Gson encoder = new Gson();
    public final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    // Set while a code redemption is on its way; RequestCallback kind 6 clears it.
    public final AtomicBoolean redeeming = new AtomicBoolean(false);
    public volatile long adFreeSeconds;
    public volatile long syncedAtMillis;
    public volatile long cooldownUntilMillis;
    public int failedRedeems;

    public RewardClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A code as typed, reduced to its 20 letters and digits in upper case and grouped like the hint
     * (XXXXX-XXXXX-XXXXX-XXXXX). Spaces and dashes are ignored; anything else, or another length,
     * gives null.
     */
    public static String normalizeCode(String code) {
        if (code == null) {
            return null;
        }
        StringBuilder plain = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '-' || Character.isWhitespace(c)) {
                continue;
            }
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                plain.append(Character.toUpperCase(c));
            } else {
                return null;
            }
        }
        if (plain.length() != CODE_LENGTH) {
            return null;
        }
        return plain.substring(0, 5) + "-" + plain.substring(5, 10) + "-" + plain.substring(10, 15) + "-" + plain.substring(15);
    }

    /** The text shown while a redemption cooldown of the given seconds is running. */
    public static String cooldownMessage(long seconds) {
        if (seconds < 60L) {
            return "Please wait " + seconds + (seconds == 1L ? " second" : " seconds") + " before trying again";
        }
        long minutes = (seconds + 59L) / 60L;
        return "Please wait " + minutes + (minutes == 1L ? " minute" : " minutes") + " before trying again";
    }

    /** Whole seconds left before another code may be redeemed; 0 when none. */
    public long remainingCooldown() {
        long left = this.cooldownUntilMillis - SystemClock.elapsedRealtime();
        return left <= 0L ? 0L : (left + 999L) / 1000L;
    }

    /** The service's base URL from the settings, ending in a slash. */
    public String baseUrl() {
        SharedPreferences settings = this.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        String base = settings.getString(BASE_URL_SETTING, DEFAULT_BASE_URL);
        if (base == null || base.trim().isEmpty()) {
            base = DEFAULT_BASE_URL;
        }
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * The random id this installation is known by to the reward service, made on first use and
     * kept in the app's private preferences; entitlements belong to it.
     */
    public synchronized String installationId() {
        SharedPreferences preferences = this.context.getSharedPreferences("wingdeck.rewards", Context.MODE_PRIVATE);
        String id = preferences.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * Sends method to path under the base URL, with body as JSON when it is not null, and hands
     * the answer to callback as a Result of RewardEntitlement (on OkHttp's thread). A URL that
     * cannot be built fails the same way a transport error does.
     */
    public void request(String path, String method, String body, Function1 callback) {
        Request request;
        try {
            request = new Request.Builder()
                    .url(baseUrl() + path)
                    .header("Accept", "application/json")
                    .header("X-WingDeck-Installation", installationId())
                    .method(method, body == null ? null : RequestBody.create(JSON, body))
                    .build();
        } catch (IllegalArgumentException e) {
            callback.invoke(Results.box(ResultKt.createFailure(new IOException("Reward service address is invalid", e))));
            return;
        }
        this.http.newCall(request).enqueue(new StateHolder(this, 12, callback));
    }

    /**
     * Keeps the ad-free time of an answer: from serverNow to adFreeUntil, both read on the
     * server's clock, so the phone's wall clock does not matter. No adFreeUntil, or one already
     * past, means none. An answer whose times cannot be read changes nothing.
     */
    public void storeEntitlement(RewardEntitlement entitlement) {
        Long now = parseTime(entitlement.getServerNow());
        if (now == null) {
            return;
        }
        long seconds = 0L;
        String adFreeUntil = entitlement.getAdFreeUntil();
        if (adFreeUntil != null) {
            Long until = parseTime(adFreeUntil);
            if (until == null) {
                return;
            }
            seconds = Math.max(0L, (until - now) / 1000L);
        }
        this.syncedAtMillis = SystemClock.elapsedRealtime();
        this.adFreeSeconds = seconds;
    }

    /** Ends a redemption: success clears the failure count, a failure starts the cooldown. */
    public synchronized void finishRedeem(boolean succeeded) {
        if (succeeded) {
            this.failedRedeems = 0;
            this.cooldownUntilMillis = 0L;
        } else {
            this.failedRedeems++;
            long seconds = FIRST_COOLDOWN_SECONDS << Math.min(this.failedRedeems - 1, 5);
            this.cooldownUntilMillis = SystemClock.elapsedRealtime() + Math.min(seconds, MAX_COOLDOWN_SECONDS) * 1000L;
        }
        this.redeeming.set(false);
    }

    private static final Pattern ISO_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Milliseconds since the epoch of an ISO-8601 time such as 2025-01-31T12:00:00.123Z or
     * 2025-01-31T14:00:00+02:00 (no zone means UTC), or of a plain number of milliseconds; null
     * when it is neither.
     */
    public static Long parseTime(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.matches("\\d{1,15}")) {
            return Long.parseLong(value);
        }
        Matcher m = ISO_TIME.matcher(value);
        if (!m.matches()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setLenient(false);
        try {
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            long millis = calendar.getTimeInMillis();
            if (m.group(7) != null) {
                String fraction = (m.group(7) + "00").substring(0, 3);
                millis += Integer.parseInt(fraction);
            }
            String zone = m.group(8);
            if (zone != null && !"Z".equals(zone)) {
                String digits = zone.substring(1).replace(":", "");
                int hours = Integer.parseInt(digits.substring(0, 2));
                int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
                long offset = (hours * 60L + minutes) * 60_000L;
                millis -= zone.charAt(0) == '+' ? offset : -offset;
            }
            return millis;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
