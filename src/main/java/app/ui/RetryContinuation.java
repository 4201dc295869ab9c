/*
 * Continuations for pairing with a desktop that may be reachable at several URLs. A kind-2
 * continuation receives the session request result. On success it starts confirmPairing at the
 * stored address with a kind-1 continuation. On a retryable failure it hands index + 1 to the
 * owner's requestPairing. Kinds 0 and 1 receive the confirmation result and forward a String on
 * success. On a retryable failure they confirm again at a URL from urls with a new kind-0
 * continuation, until getOrNull finds none. Any other failure goes straight to next.
 */
package app.ui;

import com.ralvovan.controlpad.model.PairingSession;

import java.io.IOException;
import java.util.List;
import app.util.Results;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

// kind 2 handles the session request, kinds 0 and 1 the confirmation; I/O errors move on through urls.
public class RetryContinuation implements Function1 {
    public final int kind;
    public final PairingResultHandler next;
    public final DesktopClient owner;
    public final List urls;
    public final DesktopInfo desktop;
    /**
     * Holds a String requestId for kind 2 and a PairingSession for kinds 0 and 1; each branch
     * casts it accordingly.
     */
    public final Object session;
    public final String token;
    public final String label;
    public final int index;

    /**
     * session holds the requestId as a String here. address, kept in token, is passed as the
     * first confirmPairing argument, the slot cases 0 and 1 fill from urls.
     */
    public RetryContinuation(DesktopClient owner, String address, DesktopInfo desktop, String pin, String requestId, PairingResultHandler next, List urls, int index) {
        this.kind = 2;
        this.owner = owner;
        this.token = address;
        this.desktop = desktop;
        this.label = pin;
        this.session = requestId;
        this.next = next;
        this.urls = urls;
        this.index = index;
    }

    @Override
    public Object invoke(Object result) {
        switch (this.kind) {
            case 0: {
                PairingSession session = (PairingSession) this.session;
                Object value = Results.unbox(result);
                Throwable ex = Results.exceptionOrNull(result);

                if (ex == null) {
                    String url = (String) value;
                    this.next.invoke(Results.box(url));
                } else {
                    // Retryable means an IOException that is not a PairingHttpException; anything
                    // else ends the chain at next.
                    if ((ex instanceof IOException) && !(ex instanceof PairingHttpException)) {
                        // Kind 0 moves forward. With index 1 and three URLs it tries urls[2]; with
                        // index 2, getOrNull returns null and the failure is delivered.
                        int nextIndex = this.index + 1;
                        List urls = this.urls;
                        String url = (String) CollectionsKt.getOrNull(urls, nextIndex);
                        if (url == null) {
                            this.next.invoke(Results.box(ResultKt.createFailure(ex)));
                        } else {
                            // The new continuation gets the same pin, requestId and session, and
                            // the index it just tried, so a further failure moves on once more.
                            this.owner.confirmPairing(url, this.desktop, session, this.token, this.label, new RetryContinuation(this.next, this.owner, urls, this.desktop, session, this.token, this.label, nextIndex, 0));
                        }
                    } else {
                        this.next.invoke(Results.box(ResultKt.createFailure(ex)));
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                PairingSession session = (PairingSession) this.session;
                Object value = Results.unbox(result);
                Throwable ex = Results.exceptionOrNull(result);

                if (ex == null) {
                    String url = (String) value;
                    this.next.invoke(Results.box(url));
                    return Unit.INSTANCE;
                } else {
                    if ((ex instanceof IOException) && !(ex instanceof PairingHttpException)) {
                        List urls = this.urls;
                        // Kind 1 retries at its own index, not index + 1, and hands over a kind-0
                        // continuation that advances from there. For example, index 0 first
                        // retries urls[0], and a later failure moves to urls[1].
                        int idx = this.index;
                        String url = (String) CollectionsKt.getOrNull(urls, idx);

                        if (url == null) {
                            this.next.invoke(Results.box(ResultKt.createFailure(ex)));
                            return Unit.INSTANCE;
                        } else {
                            this.owner.confirmPairing(url, this.desktop, session, this.token, this.label, new RetryContinuation(this.next, this.owner, urls, this.desktop, session, this.token, this.label, idx, 0));
                            return Unit.INSTANCE;
                        }
                    } else {
                        this.next.invoke(Results.box(ResultKt.createFailure(ex)));
                        return Unit.INSTANCE;
                    }
                }
            }
            default: {
                String requestId = (String) this.session;
                Object value = Results.unbox(result);
                Throwable ex = Results.exceptionOrNull(result);

                DesktopClient owner = this.owner;
                DesktopInfo desktop = this.desktop;
                String pin = this.label;
                PairingResultHandler next = this.next;
                List urls = this.urls;
                int index = this.index;

                if (ex == null) {
                    PairingSession session = (PairingSession) value;
                    // The new continuation keeps pin in token and requestId in label, the order
                    // confirmPairing takes them in.
                    RetryContinuation cont = new RetryContinuation(next, owner, urls, desktop, session, pin, requestId, index, 1);
                    owner.confirmPairing(this.token, desktop, session, pin, requestId, cont);
                    return Unit.INSTANCE;
                } else {
                    if ((ex instanceof IOException) && !(ex instanceof PairingHttpException)) {
                        // The owner's requestPairing receives the next index together with the
                        // exception.
                        owner.requestPairing(urls, desktop, pin, requestId, index + 1, ex, next);
                        return Unit.INSTANCE;
                    } else {
                        next.invoke(Results.box(ResultKt.createFailure(ex)));
                        return Unit.INSTANCE;
                    }
                }
            }
        }
    }

    /**
     * Stores pin in token and requestId in label. The first constructor instead puts the address
     * in token, the pin in label and the requestId in session.
     */
    public RetryContinuation(PairingResultHandler next, DesktopClient owner, List urls, DesktopInfo desktop, PairingSession session, String pin, String requestId, int index, int kind) {
        this.kind = kind;
        this.next = next;
        this.owner = owner;
        this.urls = urls;
        this.desktop = desktop;
        this.session = session;
        this.token = pin;
        this.label = requestId;
        this.index = index;
    }
}
