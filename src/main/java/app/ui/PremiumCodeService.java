package app.ui;

import android.content.Context;

/** The redeem dialog's name for the reward service (RewardClient): Premium codes and their cooldown. */
public final class PremiumCodeService extends RewardClient {
    public PremiumCodeService(Context context) {
        super(context);
    }
}
