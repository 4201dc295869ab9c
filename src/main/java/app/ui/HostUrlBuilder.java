package app.ui;

import regex.StringsKt;
import y2.Function1;
import z2.Intrinsics;

public final class HostUrlBuilder implements Function1 {
    public final int port;

    public HostUrlBuilder(int i) {
        this.port = i;
    }

    @Override
    public final Object invoke(Object obj) {
        String host = (String) obj;
        Intrinsics.e(host, "host");
        StringBuilder sb = new StringBuilder("http://");
        // IPv6 literals need brackets in a URL
        if (StringsKt.n0(host, ':')) {
            host = StringMixer.concatThree("[", host, "]");
        }
        sb.append(host);
        sb.append(":");
        sb.append(this.port);
        return sb.toString();
    }
}
