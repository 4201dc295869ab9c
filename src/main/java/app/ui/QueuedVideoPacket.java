/*
 * Value type that pairs a media packet with the nanosecond time it entered the queue; two entries
 * are equal only when both the packet and the time match.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class QueuedVideoPacket {
    public final MediaPacket packet;
    public final long queuedAtNs;

    public QueuedVideoPacket(MediaPacket packet, long queuedAtNs) {
        this.packet = packet;
        this.queuedAtNs = queuedAtNs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueuedVideoPacket)) {
            return false;
        }
        QueuedVideoPacket other = (QueuedVideoPacket) obj;
        return !Intrinsics.areEqual(this.packet, other.packet) ? false : this.queuedAtNs == other.queuedAtNs;
    }

    @Override
    public final int hashCode() {
        // Combines the packet's hash with the time folded as Long.hashCode does, so queuedAtNs 5
        // adds 5 to packetHash*31. The packet must be non-null here.
        int packetHash = this.packet.hashCode() * 31;
        long time = this.queuedAtNs;
        return packetHash + ((int) (time ^ (time >>> 32)));
    }

    @Override
    public final String toString() {
        return "QueuedVideoPacket(packet=" + this.packet + ", queuedAtNs=" + this.queuedAtNs + ")";
    }
}
