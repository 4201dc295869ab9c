/*
 * Accepts a server only if its leaf certificate matches a stored SHA-256 fingerprint.
 * checkServerTrusted hashes the DER encoding of the first certificate in the chain, formats it as
 * lowercase hex and compares it with pinnedSha256. A null or empty chain, or a mismatch, throws
 * CertificateException. Client certificates are always refused, and no issuers are listed.
 */
package app.ui;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class PinnedCertTrustManager implements X509TrustManager {
    /**
     * The comparison is exact string equality, so this must be 64 lowercase hex characters with no
     * separators.
     */
    public final String pinnedSha256;

    public PinnedCertTrustManager(String pinnedSha256) {
        this.pinnedSha256 = pinnedSha256;
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted");
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            if (chain == null) {
                throw new CertificateException("The desktop did not provide a certificate");
            }
            X509Certificate certificateFirst = ArraysKt.firstOrNull(chain);
            if (certificateFirst == null) {
                throw new CertificateException("The desktop did not provide a certificate");
            }
            byte[] encoded = MessageDigest.getInstance("SHA-256").digest(certificateFirst.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : encoded) {
                // Formatter treats a Byte as unsigned for %02x, so byte -1 becomes "ff" and byte
                // 10 becomes "0a".
                sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            if (!Intrinsics.areEqual(sb.toString(), this.pinnedSha256)) {
                throw new CertificateException("The desktop security identity changed");
            }
        } catch (Throwable thrown) {
            // Every throwable, including the CertificateException thrown above, propagates
            // unchanged.
            throw rethrow(thrown);
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        // The empty array means no issuer is named to the peer.
        return new X509Certificate[0];
    }

    // Passes checked exceptions through unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
