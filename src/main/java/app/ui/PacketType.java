/*
 * Packet kinds, each tied to a single-byte code from 0 to 4 in declaration order.
 */
package app.ui;

import app.ui.FontLoader;

public enum PacketType {
    DATA((byte) 0),
    KEYFRAME((byte) 1),
    CONFIG((byte) 2),
    HEARTBEAT((byte) 3),
    RESET((byte) 4);

    public static final FontLoader Companion = new FontLoader();
    public final byte code;

    PacketType(byte code) {
        this.code = code;
    }
}
