package app.ui;

/** ChannelType's companion: the channel a WDMP header's channel byte names. */
public final class ChannelTypeCompanion {
    /** The channel with this code, or null for a code no channel has. */
    public ChannelType fromCode(byte code) {
        for (ChannelType type : ChannelType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
