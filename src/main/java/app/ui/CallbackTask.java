/*
 * Runs one of several small callbacks chosen by kind, with arg0 as the object acted on and arg1 as
 * the value handed in; the constructor takes arg0, then kind, then arg1. Kind 0 drives pairing
 * over a list of URLs: a session goes on to confirmPairing, a transient error retries
 * requestPairing at the next index, and any other error ends in the callback. Kinds 1 and 2 pass a
 * value or an IOException to a Function1, 3 selects a deck page, 4 refreshes the activity header,
 * and every other kind runs a state holder's primary task.
 */
package app.ui;

import kotlin.ResultKt;
import kotlin.Pair;
import app.util.Results;
import kotlin.Unit;
import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.RewardEntitlement;
import com.ralvovan.controlpad.model.DeckPage;
import com.ralvovan.controlpad.model.PairingSession;
import app.core.StateHolder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.IOException;
import java.util.List;

public final class CallbackTask implements Function0 {
    /**
     * Picks the switch branch in invoke; each kind expects its own types in arg0 and arg1, and any
     * other type fails at the cast with ClassCastException.
     */
    public final int kind;
    public final Object arg0;
    public final Object arg1;

    public CallbackTask(Object arg0, int kind, Object arg1) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object value = this.arg1;
        Object target = this.arg0;

        switch (kind) {
            case 0: {
                RetryContinuation retryContinuation = (RetryContinuation) target;
                Object result = value;
                DesktopClient desktopClient = retryContinuation.owner;
                String address = retryContinuation.token;
                DesktopInfo desktop = retryContinuation.desktop;
                String pin = retryContinuation.label;
                String requestId = (String) retryContinuation.session;
                PairingResultHandler callback = retryContinuation.next;
                List urls = retryContinuation.urls;
                int index = retryContinuation.index;
                // The result counts as a failure exactly when it carries a Throwable; otherwise it
                // is cast to the PairingSession that was received.
                Throwable throwable = Results.exceptionOrNull(result);

                if (throwable == null) {
                    // The continuation built here passes on the same callback, URLs, index, PIN
                    // and request id, together with the session just received.
                    desktopClient.confirmPairing(
                        address,
                        desktop,
                        (PairingSession) result,
                        pin,
                        requestId,
                        new RetryContinuation(
                            callback,
                            desktopClient,
                            urls,
                            desktop,
                            (PairingSession) result,
                            pin,
                            requestId,
                            index,
                            1
                        )
                    );
                } else if (DesktopClient.isTransientError(throwable)) {
                    // index + 1 moves to the next entry of urls and carries the error along; e.g.
                    // a transient failure at index 0 retries at index 1.
                    desktopClient.requestPairing(
                        urls,
                        desktop,
                        pin,
                        requestId,
                        index + 1,
                        throwable,
                        callback
                    );
                } else {
                    // A non-transient error stops the retries: it is wrapped as a failed result
                    // and reported once to the callback.
                    Object failure = ResultKt.createFailure(throwable);
                    callback.invoke(Results.box(failure));
                }

                return unit;
            }
            case 1: {
                ((Function1) target).invoke(Results.box(value));
                return unit;
            }
            case 2: {
                Function1 callback = (Function1) target;
                // The IOException reaches the callback as a failed result rather than being
                // thrown.
                Object failure = ResultKt.createFailure((IOException) value);
                callback.invoke(Results.box(failure));
                return unit;
            }
            case 3: {
                DeckPageView deckPageView = (DeckPageView) target;
                DeckPage page = (DeckPage) value;
                // The selected id is stored on the view before the message is sent, so the view
                // already names the new page when updatePages runs.
                deckPageView.currentPageId = page.getId();
                DesktopClient desktopClient = deckPageView.client;
                String pageId = page.getId();

                desktopClient.sendMessageWithFields("deck.page.select", new Pair("pageId", pageId));
                deckPageView.lastSignature = "";
                List pages = deckPageView.pages;
                deckPageView.updatePages(
                    page.getId(),
                    pages
                );
                return unit;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) target;
                ControlPadAdapter adapter = mainActivity.modesAdapter;

                // The modes adapter may not exist yet; in that case the header refresh is skipped.
                if (adapter != null) {
                    adapter.updateHeader();
                }

                return unit;
            }
            default: {
                StateHolder stateHolder = (StateHolder) target;
                Object resultValue = Results.unbox(value);
                Throwable throwable = Results.exceptionOrNull(value);

                if (throwable == null) {
                    RewardEntitlement entitlement = (RewardEntitlement) resultValue;
                } else {
                    throwable.getMessage();
                }

                // Whether the result succeeded or failed, the holder's primary task runs next, if
                // one is set.
                CallbackTask callback = (CallbackTask) stateHolder.primary;

                if (callback != null) {
                    callback.invoke();
                }

                return unit;
            }
        }
    }
}
