/*
 * Lists the seven channel kinds; each one carries a byte code equal to its position in the
 * declaration, from 0 for CONTROL to 6 for SPEAKER_AUDIO.
 */
package app.ui;

public enum ChannelType {
    CONTROL((byte) 0),
    CAMERA_VIDEO((byte) 1),
    MICROPHONE_AUDIO((byte) 2),
    SECOND_SCREEN_VIDEO((byte) 3),
    TOUCH_INPUT((byte) 4),
    SECOND_SCREEN_CURSOR((byte) 5),
    SPEAKER_AUDIO((byte) 6);

    public static final ChannelTypeCompanion Companion = new ChannelTypeCompanion();
    public final byte code;

    ChannelType(byte code) {
        this.code = code;
    }
}
