package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class RetryOnErrorAction implements Function0 {
    public final DesktopClient session;
    public final String tag;
    public final String url;
    public final int statusCode;

    public RetryOnErrorAction(DesktopClient desktopClient, String str, String str2, int i) {
        this.session = desktopClient;
        this.tag = str;
        this.url = str2;
        this.statusCode = i;
    }

    @Override
    public final Object invoke() {
        DesktopClient desktopClient = this.session;
        // Acts only for the attempt that scheduled it: the session is not closed by hand, both
        // stored values still match, and verification is pending.
        if (!desktopClient.manuallyClosed && Intrinsics.areEqual(desktopClient.desktopUrl, this.tag) && Intrinsics.areEqual(desktopClient.desktopToken, this.url) && desktopClient.verifying) {
            // Cleared before acting, so a second callback for the same attempt does nothing.
            desktopClient.verifying = false;
            int i = this.statusCode;
            // Authentication was rejected: drop the session instead of reconnecting
            if (i == 401 || i == 403) {
                desktopClient.disconnect();
            } else {
                desktopClient.connectWebSocket(this.url);
            }
        }
        return Unit.INSTANCE;
    }
}
