package androidx.activity;

import android.media.MediaCodecInfo;

/**
 * The app's R8 API outline (API 30), not the androidx library: the low-latency decoding test of a
 * codec's capabilities, used to rank the Second Screen decoders.
 */
public final class l_2 {
    private l_2() {
    }

    /** Whether the codec supports FEATURE_LowLatency for these capabilities. */
    public static Boolean u(MediaCodecInfo.CodecCapabilities capabilities) {
        return Boolean.valueOf(capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
    }
}
