package animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * The camera's encoder output goes to the desktop as Annex-B (DiscoveryProtocol.normalize, used by
 * CameraController for the config and every frame): length-prefixed NAL units get start codes.
 */
public class AnnexBNormalizeTest {
    static byte[] nal(int header, int length) {
        byte[] unit = new byte[length];
        Arrays.fill(unit, (byte) 0x5A);
        unit[0] = (byte) header;
        return unit;
    }

    static byte[] join(byte[] separator, boolean prefixWithLength, byte[]... units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            out.writeBytes(prefixWithLength ? ByteBuffer.allocate(4).putInt(unit.length).array() : separator);
            out.writeBytes(unit);
        }
        return out.toByteArray();
    }

    static final byte[] START = {0, 0, 0, 1};

    @Test
    public void lengthPrefixedUnitsOfAnyLengthGetStartCodes() {
        // SPS and PPS, then a slice of 300 bytes: its length reads 00 00 01 2C, which begins like
        // a three-byte start code, and a 1-byte unit whose length reads like a four-byte one.
        byte[][] units = {nal(0x67, 12), nal(0x68, 4), nal(0x65, 300)};
        assertArrayEquals(join(START, false, units), DiscoveryProtocol.normalize(join(null, true, units)));
        byte[] slice = nal(0x41, 300);
        assertArrayEquals(join(START, false, slice), DiscoveryProtocol.normalize(join(null, true, slice)));
        byte[][] tiny = {nal(0x09, 1), nal(0x41, 40)};
        assertArrayEquals(join(START, false, tiny), DiscoveryProtocol.normalize(join(null, true, tiny)));
    }

    @Test
    public void annexBAndUnframedDataPassUnchanged() {
        byte[] fourByteCodes = join(START, false, nal(0x09, 2), nal(0x67, 12), nal(0x65, 300));
        assertSame(fourByteCodes, DiscoveryProtocol.normalize(fourByteCodes));
        byte[] threeByteCodes = join(new byte[]{0, 0, 1}, false, nal(0x65, 40), nal(0x41, 20));
        assertSame(threeByteCodes, DiscoveryProtocol.normalize(threeByteCodes));
        // Lengths that run past the end, or leave bytes over, are not length prefixes.
        byte[] cut = Arrays.copyOf(join(null, true, nal(0x65, 40)), 30);
        assertSame(cut, DiscoveryProtocol.normalize(cut));
        byte[] trailing = Arrays.copyOf(join(null, true, nal(0x65, 40)), 46);
        assertSame(trailing, DiscoveryProtocol.normalize(trailing));
    }
}
