package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a packet with the time it was queued; two instances are equal only when both fields match.
 */
public final class QueuedVideoPacket {
    public final MediaPacket packet;
    public final long queuedAtNs;

    public QueuedVideoPacket(MediaPacket mediaPacket, long j) {
        this.packet = mediaPacket;
        this.queuedAtNs = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueuedVideoPacket)) {
            return false;
        }
        QueuedVideoPacket queuedVideoPacket = (QueuedVideoPacket) obj;
        return !Intrinsics.areEqual(this.packet, queuedVideoPacket.packet) ? false : this.queuedAtNs == queuedVideoPacket.queuedAtNs;
    }

    @Override
    public final int hashCode() {
        int i = this.packet.hashCode() * 31;
        long j = this.queuedAtNs;
        // Folds the 64-bit time into 32 bits the way Long.hashCode does, so equal instances always
        // hash equal.
        return i + ((int) (j ^ (j >>> 32)));
    }

    @Override
    public final String toString() {
        return "QueuedVideoPacket(packet=" + this.packet + ", queuedAtNs=" + this.queuedAtNs + ")";
    }
}
