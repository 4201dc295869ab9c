/*
 * Acts on the status code from one verification attempt of a DesktopClient. It does so only if the
 * client is not manually closed, still targets the URL and token captured here, and is still
 * verifying, so a late result is ignored.
 */
package app.ui;

import java.net.HttpURLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class RetryOnErrorAction implements Function0 {
    public final DesktopClient client;
    public final String baseUrl;
    public final String token;
    public final int statusCode;

    public RetryOnErrorAction(DesktopClient client, String baseUrl, String token, int statusCode) {
        this.client = client;
        this.baseUrl = baseUrl;
        this.token = token;
        this.statusCode = statusCode;
    }

    @Override
    public final Object invoke() {
        DesktopClient client = this.client;
        if (!client.manuallyClosed && Intrinsics.areEqual(client.desktopUrl, this.baseUrl) && Intrinsics.areEqual(client.desktopToken, this.token) && client.verifying) {
            // Verifying is cleared first, so a repeated result for the same attempt does nothing.
            client.verifying = false;
            int statusCode = this.statusCode;
            // Authentication was rejected: drop the session instead of reconnecting
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                client.disconnect();
            } else {
                // Any other code opens the WebSocket with the same token.
                client.connectWebSocket(this.token);
            }
        }
        return Unit.INSTANCE;
    }
}
