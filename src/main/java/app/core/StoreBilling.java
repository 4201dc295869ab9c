package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Stands in for the store's billing service (Google Play Billing, which this compatibility edition
 * does not ship). It answers every purchase as unpaid: the callback gets null and nothing is
 * granted. Only a test's own call to answerForTest can make it answer with a purchase token, which
 * the reward service must still verify before any Premium time is granted.
 */
public final class StoreBilling {
    // The WingDeck Premium monthly subscription.
    public static final String PREMIUM_PRODUCT_ID = "wingdeck_premium_monthly";

    private static volatile String testPurchaseToken;

    private StoreBilling() {
    }

    /**
     * Runs the purchase flow for productId and reports its outcome to onResult: the purchase token
     * of a paid purchase, or null when nothing was paid (always, outside tests).
     */
    public static void purchase(String productId, Function1<String, ?> onResult) {
        onResult.invoke(testPurchaseToken);
    }

    /** For tests only: the token later purchases answer with; null restores "unpaid". */
    public static void answerForTest(String purchaseToken) {
        testPurchaseToken = purchaseToken;
    }
}
