package keys;

import android.hardware.usb.UsbAccessory;
import android.media.MediaCodecInfo;

import app.ui.UsbAccessoryKey;

import com.ralvovan.controlpad.model.DeckButton;

import kotlin.jvm.functions.Function1;

/**
 * The app's one-argument lambdas: 1 gives a deck button's part of the grid signature,
 * 5 and 6 filter the codec list (5 is an encoder, 6 supports H.264), and 7 gives the stable key
 * of a USB accessory.
 */
public final class AccessoryKeyMapper implements Function1 {
    public final int kind;

    public AccessoryKeyMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 1: {
                // Everything a grid cell shows, so any visible change rebuilds the grid.
                DeckButton button = (DeckButton) value;
                return button.getId() + "|" + button.getLabel() + "|" + button.getIconAssetId() + "|" + button.getColor();
            }
            case 5:
                return Boolean.valueOf(((MediaCodecInfo) value).isEncoder());
            case 6: {
                for (String type : ((MediaCodecInfo) value).getSupportedTypes()) {
                    if (type.equalsIgnoreCase("video/avc")) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            case 7:
                return keyOf((UsbAccessory) value);
            default:
                throw new IllegalStateException("AccessoryKeyMapper: unknown kind " + this.kind);
        }
    }

    /**
     * The key of an accessory from its identifying strings; the serial is left out since reading
     * it needs permission, so the key is the same before and after the grant.
     */
    public final UsbAccessoryKey keyOf(UsbAccessory accessory) {
        return new UsbAccessoryKey(accessory.getManufacturer(), accessory.getModel(), accessory.getDescription(), accessory.getVersion(), accessory.getUri());
    }
}
