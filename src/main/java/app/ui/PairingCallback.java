/*
 * Handles the boxed result of a pairing request. On success it takes the token from the
 * PairResponse, works out a desktop id and name, and connects the client with the stored pair
 * address and fingerprint. It then passes the token, boxed, to the callback. On failure it
 * rebuilds a failure from the throwable and passes that to the callback instead. It always returns
 * Unit.
 */
package app.ui;

import com.ralvovan.controlpad.model.PairResponse;
import com.ralvovan.controlpad.model.PairingSession;

import animation.DiscoveryProtocol;
import kotlin.jvm.functions.Function1;
import kotlin.ResultKt;
import app.util.Results;
import app.util.FormatKt;
import kotlin.text.StringsKt;

import kotlin.Unit;

public class PairingCallback implements Function1 {
    public final DesktopClient client;
    public final String pairAddress;
    public final PairingSession session;
    public final NearbyDesktop desktop;
    public final String baseAddress;
    public final String fingerprint;
    public final Function1 callback;

    public PairingCallback(DesktopClient client, String pairAddress, PairingSession session, NearbyDesktop desktop, String baseAddress, String fingerprint, Function1 callback) {
        this.client = client;
        this.pairAddress = pairAddress;
        this.session = session;
        this.desktop = desktop;
        this.baseAddress = baseAddress;
        this.fingerprint = fingerprint;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object object) {
        Object value = Results.unbox(object);
        Throwable throwable = Results.exceptionOrNull(object);
        Function1 callback = this.callback;
        if (throwable == null) {
            PairResponse response = (PairResponse)value;
            String token = response.getToken();
            PairingSession session = this.session;
            String desktopId = session.getDesktopId();
            NearbyDesktop desktop = this.desktop;
            // Id fallback order: session id, then the discovered desktop's id, then "url:" with
            // the base address. Only null triggers it, so a blank session id is kept.
            if (desktopId == null) {
                desktopId = desktop != null ? desktop.id : null;
                if (desktopId == null) {
                    desktopId = FormatKt.format("url:", this.baseAddress);
                }
            }
            String desktopName = session.getDesktopName();
            // Unlike the id, a blank session name counts as missing. It falls back to the
            // discovered desktop's name and then to a fixed default name.
            if (desktopName == null || StringsKt.isBlank(desktopName)) {
                desktopName = desktop != null ? desktop.name : null;
                if (desktopName == null) {
                    desktopName = "WingDeck Desktop";
                }
            }
            // The client is connected before the callback runs, so the callback sees the
            // connection request already made.
            this.client.connectToDesktop(this.pairAddress, token, desktopId, desktopName, this.fingerprint);
            callback.invoke(Results.box(response.getToken()));
        } else {
            Object failure = ResultKt.createFailure(throwable);
            // The throwable is rewrapped with createFailure and boxed, so the callback receives a
            // failed result rather than the raw throwable.
            callback.invoke(Results.box(failure));
        }
        return Unit.INSTANCE;
    }
}
