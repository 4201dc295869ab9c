/*
 * Holds the three byte arrays of a session: an id, a key and a nonce prefix; UdpReceiveLoop passes
 * it to InputStreamer.isValidServerPacket when the streamer has one set.
 */
package app.ui;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class SecureSession {
    public final byte[] id;
    public final byte[] key;
    public final byte[] noncePrefix;

    public SecureSession(byte[] id, byte[] key, byte[] noncePrefix) {
        this.id = id;
        this.key = key;
        this.noncePrefix = noncePrefix;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SecureSession)) return false;
        SecureSession other = (SecureSession) obj;
        // Each array is compared with Intrinsics.areEqual, in id, key, noncePrefix order, stopping
        // at the first mismatch.
        if (!Intrinsics.areEqual(this.id, other.id)) return false;
        if (!Intrinsics.areEqual(this.key, other.key)) return false;
        if (!Intrinsics.areEqual(this.noncePrefix, other.noncePrefix)) return false;
        return true;
    }

    public final int hashCode() {
        // Content hashes combined with factor 31: (hash(id) * 31 + hash(key)) * 31 +
        // hash(noncePrefix).
        return Arrays.hashCode(this.noncePrefix) + ((Arrays.hashCode(this.key) + (Arrays.hashCode(this.id) * 31)) * 31);
    }

    public final String toString() {
        // Arrays.toString renders each array as its list of byte values.
        String idText = Arrays.toString(this.id);
        String keyText = Arrays.toString(this.key);
        String nonceText = Arrays.toString(this.noncePrefix);
        return androidx.fragment.app.SharedSteps.appendAndBuild(new StringBuilder("SecureSession(id=").append(idText).append(", key=").append(keyText)
                .append(", noncePrefix="), nonceText, ")");
    }
}
