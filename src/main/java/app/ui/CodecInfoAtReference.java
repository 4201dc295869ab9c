package app.ui;

import android.media.MediaCodecList;

import kotlin.jvm.functions.Function1;

/**
 * Function reference to MediaCodecList.getCodecInfoAt; it takes the codec index as a Number and
 * returns that MediaCodecInfo. One shared instance.
 */
public final class CodecInfoAtReference extends z2.f implements Function1 {
    public static final CodecInfoAtReference INSTANCE = new CodecInfoAtReference();

    public CodecInfoAtReference() {
        super(1, z2.a_2.a, MediaCodecList.class, "getCodecInfoAt", "getCodecInfoAt(I)Landroid/media/MediaCodecInfo;");
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return MediaCodecList.getCodecInfoAt(((Number) obj).intValue());
    }
}
