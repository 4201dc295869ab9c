package app.ui;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * One absolute touch event of the Second Screen surface ("touch.input"): the action ("down", "move",
 * "up" or "cancel"), every pointer as a fraction of the surface, and the time in microseconds.
 */
public final class TouchInputMessage {
    public final String type;
    public final List<NormalizedTouchPoint> touches;
    public final long timestampUs;

    public TouchInputMessage(String type, List<NormalizedTouchPoint> touches, long timestampUs) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(touches, "touches");
        this.type = type;
        this.touches = touches;
        this.timestampUs = timestampUs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TouchInputMessage)) {
            return false;
        }
        TouchInputMessage other = (TouchInputMessage) obj;
        return this.type.equals(other.type) && this.touches.equals(other.touches) && this.timestampUs == other.timestampUs;
    }

    @Override
    public int hashCode() {
        return ((this.type.hashCode() * 31) + this.touches.hashCode()) * 31 + Long.hashCode(this.timestampUs);
    }

    @Override
    public String toString() {
        return "TouchInputMessage(type=" + this.type + ", touches=" + this.touches + ", timestampUs=" + this.timestampUs + ")";
    }
}
