package androidx.activity;

import android.media.MediaCodecInfo;

/**
 * The app's API 30 helper, not the androidx library: the low-latency decoding test of a
 * codec's capabilities, used to rank the Second Screen decoders.
 */
public final class CodecApi30 {
    private CodecApi30() {
    }

    /** Whether the codec supports FEATURE_LowLatency for these capabilities. */
    public static Boolean isLowLatencySupported(MediaCodecInfo.CodecCapabilities capabilities) {
        return Boolean.valueOf(capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
    }
}
