package app.ui;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.MediaType;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Reads DesktopClient's shared media type; the value itself is not used.
        MediaType mediaType = DesktopClient.JSON_MEDIA_TYPE;
        return true;
    }
}
