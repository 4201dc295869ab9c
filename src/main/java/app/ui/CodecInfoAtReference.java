/*
 * Shared function reference to MediaCodecList.getCodecInfoAt: invoke unboxes the Number argument
 * to an int index and returns that codec's MediaCodecInfo, and INSTANCE is the one reusable copy.
 */
package app.ui;

import android.media.MediaCodecList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CodecInfoAtReference extends FunctionReferenceImpl implements Function1 {
    public static final CodecInfoAtReference INSTANCE = new CodecInfoAtReference();

    public CodecInfoAtReference() {
        // Arity 1, no bound receiver, the owning class and the JVM signature describe the
        // referenced static method.
        super(1, CallableReference.NO_RECEIVER, MediaCodecList.class, "getCodecInfoAt", "getCodecInfoAt(I)Landroid/media/MediaCodecInfo;", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return MediaCodecList.getCodecInfoAt(((Number) obj).intValue());
    }
}
