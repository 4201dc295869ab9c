package app.ui;

import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HostUrlBuilder implements Function1 {
    public final int port;

    public HostUrlBuilder(int port) {
        this.port = port;
    }

    @Override
    public final Object invoke(Object obj) {
        String host = (String) obj;
        Intrinsics.checkNotNullParameter(host, "host");
        StringBuilder sb = new StringBuilder("http://");
        // IPv6 literals need brackets in a URL
        if (StringsKt.contains(host, ':', false)) {
            host = StringMixer.concatThree("[", host, "]");
        }
        sb.append(host);
        sb.append(":");
        sb.append(this.port);
        return sb.toString();
    }
}
