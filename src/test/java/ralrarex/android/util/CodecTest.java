/*
 * Checks that HuffmanCodec.decompress inverts compress on mixed ASCII and multi-byte UTF-8 text,
 * and that ByteCodec reads integers big-endian and round-trips a negative long.
 */
package ralrarex.android.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodecTest {
    @Test
    public void huffmanRoundTripGivesTheSameBytes() throws Exception {
        byte[] data = "OK\n12345\nらーめん ramen ramen ramen".getBytes("UTF-8");
        byte[] packed = HuffmanCodec.compress(data);
        assertArrayEquals(data, HuffmanCodec.decompress(packed));
    }

    @Test
    public void integersAreBigEndian() {
        // Big-endian: a 1 in the second-to-last byte reads as 256, and ff ff ff fe reads as -2 in
        // two's complement.
        assertEquals(256L, ByteCodec.readLong(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}));
        assertEquals(-2, ByteCodec.readInt(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe}));
        assertEquals(0x1234, ByteCodec.readShort(new byte[] {0x12, 0x34}));
        assertEquals(-5L, ByteCodec.readLong(ByteCodec.toBytes(-5L)));
    }
}
