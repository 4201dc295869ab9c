package app.ui;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Reads DesktopClient's shared media type; the value itself is not used.
        k3.q_2 mediaType = DesktopClient.JSON_MEDIA_TYPE;
        return true;
    }
}
