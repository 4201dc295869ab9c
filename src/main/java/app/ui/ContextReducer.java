/*
 * Small coroutine-context helpers, chosen by kind. As a no-argument function it returns false for
 * kind 0 and true for any other kind. As a two-argument fold step, kind 2 joins element
 * descriptions into a comma-separated string. Every other kind merges an element into an
 * accumulated context and keeps any continuation interceptor at the end.
 */
package app.ui;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ContextReducer implements Function0, Function2 {
    public final int kind;

    public ContextReducer(int i) {
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Boolean.FALSE;
            default:
                return Boolean.TRUE;
        }
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 2: {
                String acc = (String) obj;
                CoroutineContext.Element element = (CoroutineContext.Element) obj2;
                Intrinsics.checkNotNullParameter(acc, "acc");
                String joined;
                // An empty accumulator means this is the first element: "" then A gives "A", and
                // "A" then B gives "A, B".
                if (acc.length() != 0) {
                    joined = acc + ", " + element;
                } else {
                    joined = element.toString();
                }
                return joined;
            }
            default: {
                CoroutineContext context = (CoroutineContext) obj;
                CoroutineContext.Element element = (CoroutineContext.Element) obj2;
                CoroutineContext result = element;
                Intrinsics.checkNotNullParameter(context, "acc");
                // Removing the element's key first means an element with the same key replaces the
                // older one instead of appearing twice.
                CoroutineContext remaining = context.minusKey(element.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;
                // If nothing else remains, the result is the element on its own.
                if (remaining != emptyCoroutineContext) {
                    // Keep the continuation interceptor as the outermost element.
                    ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
                    ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor) remaining.get(key);
                    if (continuationInterceptor == null) {
                        result = new CombinedContext(remaining, element);
                    } else {
                        CoroutineContext remainingWithoutInterceptor = remaining.minusKey(key);
                        // With only the interceptor left, the element goes before it; otherwise
                        // the rest comes first, then the element, then the interceptor.
                        if (remainingWithoutInterceptor == emptyCoroutineContext) {
                            result = new CombinedContext(element, continuationInterceptor);
                        } else {
                            result = new CombinedContext(new CombinedContext(remainingWithoutInterceptor, element), continuationInterceptor);
                        }
                    }
                }
                return result;
            }
        }
    }
}
