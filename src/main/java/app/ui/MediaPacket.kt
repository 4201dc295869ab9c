/*
 * Holds a media header and its payload bytes, with equals and hashCode comparing the payload by
 * content rather than by array identity.
 */
package app.ui

data class MediaPacket(
    @JvmField
    val header: MediaPacketHeader,
    @JvmField
    val payload: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MediaPacket
        if (header != other.header) return false
        if (!payload.contentEquals(other.payload)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = header.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
