/*
 * Header action that shows legal text chosen by kind: kind 0 shows the subscription terms in a
 * message dialog, and every other kind shows the privacy policy.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.ralvovan.controlpad.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class TermsAndPrivacyAction implements Function0 {
    public final int kind;
    public final HeaderPanel owner;

    public TermsAndPrivacyAction(HeaderPanel headerPanel, int kind) {
        this.kind = kind;
        this.owner = headerPanel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.activity.showMessage("Terms of Use", "PadLink Premium is a monthly auto-renewing subscription processed by Google Play. It renews unless canceled in Google Play before the end of the billing period. Rewarded ad-free time and redeemable Premium access follow the terms shown in the app.");
                return Unit.INSTANCE;
            default:
                MainActivity mainActivity = this.owner.activity;
                // Fallback text, used when the policy link cannot be opened.
                String message = "PadLink stores pairing credentials on this device and communicates with the selected desktop on your local network. Google Mobile Ads may process advertising, device, interaction, and diagnostic data according to your consent choices. Premium purchases are processed by Google Play. A public policy link will be included in the store release.";
                String title = "Privacy Policy";
                mainActivity.getClass();
                if (StringsKt.startsWith("https://padlink.example/privacy.html", "https://", false)) {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://padlink.example/privacy.html")));
                    return Unit.INSTANCE;
                }
                mainActivity.showMessage(title, message);
                return Unit.INSTANCE;
        }
    }
}
