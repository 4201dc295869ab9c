/*
 * Immutable value holding a media packet header: a magic number, channel and packet type bytes,
 * flags, payload length, sequence number and a microsecond timestamp. The form with a mask fills
 * in the default magic value and can zero the flags. Equality, hashing and the text form cover all
 * seven fields, in the manner of a Kotlin data class.
 */
package app.ui;

public final class MediaPacketHeader {
    public final int magic;
    public final byte channel;
    public final byte packetType;
    public final short flags;
    public final int payloadLength;
    public final int sequence;
    public final long timestampUs;

    // Bit 3 of defaultsMask selects the default flags value.
    public MediaPacketHeader(byte channel, byte packetType, short flags, int payloadLength, int sequence, long timestampUs, int defaultsMask) {
        // For example, a mask of 8 gives flags 0 whatever was passed, while a mask of 0 keeps the
        // given flags.
        this(1464094032, channel, packetType, (defaultsMask & 8) != 0 ? (short) 0 : flags, payloadLength, sequence, timestampUs);
    }

    public MediaPacketHeader(int magic, byte channel, byte packetType, short flags, int payloadLength, int sequence, long timestampUs) {
        this.magic = magic;
        this.channel = channel;
        this.packetType = packetType;
        this.flags = flags;
        this.payloadLength = payloadLength;
        this.sequence = sequence;
        this.timestampUs = timestampUs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaPacketHeader other)) {
            return false;
        }

        if (this.magic != other.magic) {
            return false;
        }
        if (this.channel != other.channel) {
            return false;
        }
        if (this.packetType != other.packetType) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        if (this.payloadLength != other.payloadLength) {
            return false;
        }
        if (this.sequence != other.sequence) {
            return false;
        }
        return this.timestampUs == other.timestampUs;
    }

    @Override
    public final int hashCode() {
        // The first five fields are combined with factor 31 in int arithmetic and then widened to
        // long, so the cast back to int returns the same bits. The timestamp is folded by XOR of
        // its high and low 32 bits, as Long.hashCode does.
        long hash = (((((((this.magic * 31) + this.channel) * 31) + this.packetType) * 31) + this.flags) * 31) + this.payloadLength;
        return (((((int) hash) * 31) + this.sequence) * 31) + ((int) (this.timestampUs ^ (this.timestampUs >>> 32)));
    }

    @Override
    public final String toString() {
        return "MediaPacketHeader(magic=" + this.magic + ", channel=" + this.channel + ", packetType=" + this.packetType + ", flags=" + this.flags + ", payloadLength=" + this.payloadLength + ", sequence=" + this.sequence + ", timestampUs=" + this.timestampUs + ")";
    }
}
