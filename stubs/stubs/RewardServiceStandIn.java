// Stands in for the reward service (the app's RewardClient: GET v1/entitlement, POST v1/codes/redeem,
// POST v1/subscriptions/google/verify) on 127.0.0.1; it answers unpaid unless a test grants time or a code.
package stubs;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Set the app's reward_base_url (preferences wingdeck_settings) to {@link #baseUrl()}. Answers are
 * RewardEntitlement JSON {serverNow, adFreeUntil, premiumUntil, premiumSource, pending, rewardHoursEarned};
 * errors are {"error": code} with a 4xx, which the app turns into its messages.
 */
public final class RewardServiceStandIn extends HttpStandIn<RewardServiceStandIn> {
    private Instant adFreeUntil;
    private Instant premiumUntil;
    private String premiumSource;
    /** Codes a test accepted, normalized as the app sends them, with the ad-free seconds each grants. */
    private final Map<String, Long> codes = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();

    public RewardServiceStandIn() {
        this(new ReceivedLog(), true);
    }

    public RewardServiceStandIn(ReceivedLog log) {
        this(log, false);
    }

    private RewardServiceStandIn(ReceivedLog log, boolean ownsLog) {
        super(log, ownsLog, "reward");
    }

    /** The base URL, ending in a slash, as the app's reward_base_url setting wants it. */
    @Override
    public String baseUrl() {
        return origin() + "/";
    }

    /** Ad-free time from now (0 takes it away). */
    public synchronized RewardServiceStandIn grantAdFree(long seconds) {
        adFreeUntil = seconds > 0 ? Instant.now().plusSeconds(seconds) : null;
        return this;
    }

    /** Premium time from now with its source ("code", "google_play", …); 0 takes it away. */
    public synchronized RewardServiceStandIn grantPremium(long seconds, String source) {
        premiumUntil = seconds > 0 ? Instant.now().plusSeconds(seconds) : null;
        premiumSource = seconds > 0 ? source : null;
        return this;
    }

    /** Lets one redemption of code succeed, adding adFreeSeconds of ad-free time; a second one is code_already_used. */
    public synchronized RewardServiceStandIn acceptCode(String code, long adFreeSeconds) {
        codes.put(code.toUpperCase(Locale.ROOT), adFreeSeconds);
        return this;
    }

    public List<ReceivedLog.Entry> requests() {
        return log.received("reward");
    }

    @Override
    MockResponse route(RecordedRequest request) {
        String method = request.getMethod() == null ? "" : request.getMethod();
        String path = request.getRequestUrl() == null ? String.valueOf(request.getPath()) : request.getRequestUrl().encodedPath();
        String bodyText = request.getBody().readUtf8();
        JsonObject info = new JsonObject();
        info.addProperty("method", method);
        info.addProperty("path", request.getPath());
        info.addProperty("installation", request.getHeader("X-WingDeck-Installation"));
        JsonObject body = bodyText.isEmpty() ? null : DesktopStandIn.parseObject(bodyText);
        if (body != null) {
            info.add("body", body);
        } else if (!bodyText.isEmpty()) {
            info.addProperty("bodyText", bodyText);
        }
        log.in("reward", method + " " + path, info);

        // The base URL may carry a path of its own, so routes are matched by their ending.
        if (path.endsWith("/v1/entitlement") && method.equals("GET")) {
            return DesktopStandIn.json(200, entitlement());
        }
        if (path.endsWith("/v1/codes/redeem") && method.equals("POST")) {
            String code = body == null ? null : DesktopStandIn.string(body, "code");
            return redeem(code);
        }
        if (path.endsWith("/v1/subscriptions/google/verify") && method.equals("POST")) {
            // No store stands behind this service: a purchase claim changes nothing, the answer stays as it is.
            return DesktopStandIn.json(200, entitlement());
        }
        return DesktopStandIn.error(404, "not_found");
    }

    private synchronized MockResponse redeem(String code) {
        String key = code == null ? "" : code.toUpperCase(Locale.ROOT);
        if (usedCodes.contains(key)) {
            return DesktopStandIn.error(409, "code_already_used");
        }
        Long seconds = codes.get(key);
        if (seconds == null) {
            return DesktopStandIn.error(400, "code_invalid");
        }
        usedCodes.add(key);
        Instant now = Instant.now();
        Instant from = adFreeUntil != null && adFreeUntil.isAfter(now) ? adFreeUntil : now;
        adFreeUntil = from.plusSeconds(seconds);
        return DesktopStandIn.json(200, entitlement());
    }

    private synchronized JsonObject entitlement() {
        Instant now = Instant.now();
        JsonObject json = new JsonObject();
        json.addProperty("serverNow", now.truncatedTo(ChronoUnit.MILLIS).toString());
        json.addProperty("adFreeUntil", adFreeUntil != null && adFreeUntil.isAfter(now) ? adFreeUntil.truncatedTo(ChronoUnit.MILLIS).toString() : null);
        boolean premium = premiumUntil != null && premiumUntil.isAfter(now);
        json.addProperty("premiumUntil", premium ? premiumUntil.truncatedTo(ChronoUnit.MILLIS).toString() : null);
        json.addProperty("premiumSource", premium ? premiumSource : null);
        json.addProperty("pending", false);
        json.addProperty("rewardHoursEarned", 0);
        return json;
    }
}
