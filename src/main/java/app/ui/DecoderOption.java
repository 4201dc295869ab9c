/*
 * Value holder for one decoder choice: a name plus hardware and low-latency flags, compared and
 * hashed over all three fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class DecoderOption {

    public final String name;
    public final boolean hardware;
    public final boolean lowLatency;

    public DecoderOption(String name, boolean hardware, boolean lowLatency) {
        this.name = name;
        this.hardware = hardware;
        this.lowLatency = lowLatency;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecoderOption)) {
            return false;
        }
        DecoderOption decoderOption = (DecoderOption) obj;
        if (Intrinsics.areEqual(this.name, decoderOption.name) && this.hardware == decoderOption.hardware && this.lowLatency == decoderOption.lowLatency) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Booleans hash to 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses, combined with the name hash by factor 31.
        return (((this.name.hashCode() * 31) + (this.hardware ? 1231 : 1237)) * 31) + (this.lowLatency ? 1231 : 1237);
    }

    public final String toString() {
        // The printed label is SecondScreenDecoderOption, so logs show that name rather than the
        // class name.
        return "SecondScreenDecoderOption(name=" + this.name + ", hardware=" + this.hardware + ", lowLatency=" + this.lowLatency + ")";
    }
}
