package app.ui;

import animation.DiscoveryProtocol;

import m2.Unit;

import y2.a_2;
import y2.l_2;

import z2.Intrinsics;

/**
 * The constructor sets kind: the l_2 constructor builds a failure report, and the DesktopClient
 * constructor builds a deferred WebSocket connect.
 */
public final class ClientTask implements a_2 {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final String key;

    public ClientTask(l_2 owner, k3.a0_2 payload, String key) {
        this.kind = 0;
        this.owner = owner;
        this.payload = payload;
        this.key = key;
    }

    public ClientTask(DesktopClient owner, String key, String payload) {
        this.kind = 1;
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public final Object a() {
        switch (kind) {
        case 0: {
            l_2 callback = (l_2) owner;
            k3.a0_2 response = (k3.a0_2) payload; String failureToken = key;
            // Reports a PairingHttpException, built from the key and the response, to the
            // callback.
            callback.d(new m2.c_2(DiscoveryProtocol.createFailure(new PairingHttpException(failureToken, response.c))));
            return Unit.a;
        }
        default: {
            DesktopClient this$0 = (DesktopClient) owner;
            String token = (String) payload; String endpoint = key;
            // Connects only if nothing changed since scheduling: not manually closed, same URL and
            // token, still verifying. verifying is cleared first, so this runs at most once.
            if (!this$0.manuallyClosed && Intrinsics.a(this$0.desktopUrl, endpoint) && Intrinsics.a(this$0.desktopToken, token) && this$0.verifying) {
                this$0.verifying = false; this$0.connectWebSocket(token);
            }
            return Unit.a;
        }
        }
    }
}
