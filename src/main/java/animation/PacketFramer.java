package animation;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

/**
 * Splits the USB accessory byte stream into packets. Each packet on the wire is a 4-byte big-endian
 * length and then that many payload bytes (the same framing the transport writes). Reads may end
 * anywhere, inside a length or a payload, so partial data is kept until the next feed. Each whole
 * payload goes to handler as a byte[] (a UsbPacketHandler), in order and on the reading thread.
 */
public final class PacketFramer {
    /** The transport's payload limit: 12 MiB. A longer length means the stream is out of step. */
    public static final int MAX_PAYLOAD_BYTES = 12 * 1024 * 1024;

    public final Function1 handler;
    private final byte[] lengthBytes = new byte[4];
    private int lengthFilled;
    private byte[] payload;
    private int payloadFilled;

    public PacketFramer(Function1 handler) {
        this.handler = handler;
    }

    /**
     * Takes the first count bytes of buffer. Throws when a length is over the limit, since nothing
     * after it can be framed; the reader then drops the connection and reopens it.
     */
    public void feed(byte[] buffer, int count) throws IOException {
        int offset = 0;
        while (offset < count) {
            if (payload == null) {
                int take = Math.min(4 - lengthFilled, count - offset);
                System.arraycopy(buffer, offset, lengthBytes, lengthFilled, take);
                lengthFilled += take;
                offset += take;
                if (lengthFilled < 4) {
                    return;
                }
                lengthFilled = 0;
                long length = ((lengthBytes[0] & 0xFFL) << 24) | ((lengthBytes[1] & 0xFFL) << 16)
                        | ((lengthBytes[2] & 0xFFL) << 8) | (lengthBytes[3] & 0xFFL);
                if (length > MAX_PAYLOAD_BYTES) {
                    throw new IOException("USB packet of " + length + " bytes is over the 12 MiB limit");
                }
                // The sender never frames an empty payload; an empty frame carries nothing to deliver.
                if (length == 0) {
                    continue;
                }
                payload = new byte[(int) length];
                payloadFilled = 0;
            }
            int take = Math.min(payload.length - payloadFilled, count - offset);
            System.arraycopy(buffer, offset, payload, payloadFilled, take);
            payloadFilled += take;
            offset += take;
            if (payloadFilled == payload.length) {
                byte[] complete = payload;
                payload = null;
                handler.invoke(complete);
            }
        }
    }
}
