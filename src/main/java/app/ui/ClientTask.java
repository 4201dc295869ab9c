/*
 * Wraps deferred work as a Kotlin Function0. One form reports an HTTP failure to a result
 * callback. The other opens a desktop WebSocket later, but only if the client's state still
 * matches what was captured when the task was built.
 */
package app.ui;

import animation.DiscoveryProtocol;
import app.util.Results;
import kotlin.ResultKt;
import okhttp3.Response;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * The constructor sets kind: the (callback, response, responseBody) constructor builds a failure report, and the DesktopClient
 * constructor builds a deferred WebSocket connect.
 */
public final class ClientTask implements Function0 {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final String key;

    public ClientTask(Function1 owner, Response payload, String responseBody) {
        this.kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.key = responseBody;
    }

    /**
     * Here key holds the endpoint compared with desktopUrl, and payload holds the token passed to
     * connectWebSocket.
     */
    public ClientTask(DesktopClient owner, String key, String payload) {
        this.kind = 1;
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
        case 0: {
            Function1 callback = (Function1) owner;
            Response response = (Response) payload; String responseBody = key;
            // Reports a PairingHttpException, built from the responseBody and the response, to the
            // callback.
            callback.invoke(Results.box(ResultKt.createFailure(new PairingHttpException(responseBody, response.code()))));
            return Unit.INSTANCE;
        }
        default: {
            DesktopClient client = (DesktopClient) owner;
            String token = (String) payload; String endpoint = key;
            // These checks drop a stale connect. Nothing happens if the client was closed by hand,
            // its URL or token changed, or verifying already ended.
            if (!client.manuallyClosed && Intrinsics.areEqual(client.desktopUrl, endpoint) && Intrinsics.areEqual(client.desktopToken, token) && client.verifying) {
                // verifying is cleared first, so a second run of the same task finds it false and
                // does not connect again.
                client.verifying = false; client.connectWebSocket(token);
            }
            return Unit.INSTANCE;
        }
        }
    }
}
