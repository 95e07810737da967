/*
 * Static bit helpers: they test, set and clear masks, split a long or int into high and low
 * halves, and join two ints back into a long.
 */
package ralrarex.android.util;

public class BitUtil {

    /**
     * The split methods return these shared arrays, so each call overwrites what the previous call
     * returned.
     */
    private static byte  [] byteBuffer  = new byte[2];
    private static short [] shortBuffer = new short[2];
    private static int   [] intBuffer   = new int[2];

    public static boolean isBitSet(int data, int bit) {
        return ((data & bit) != 0)? true: false ;
    }

    public static int [] splitLong(long l) {
        // Index 0 gets the high half and index 1 the low half, so 0x0000000100000002L gives {1,
        // 2}.
        BitUtil.intBuffer[0] = (int)(((l & 0xFFFFFFFF00000000L)) >> 32);
        BitUtil.intBuffer[1] = (int)(l & 0xFFFFFFFFL);
        return BitUtil.intBuffer ;
    }

    public static short [] splitInt(int z) {
        BitUtil.shortBuffer[0] = (short)(((z & 0xFFFF0000)) >> 16);
        BitUtil.shortBuffer[1] = (short)(z & 0xFFFF);
        return BitUtil.shortBuffer ;
    }

    public static int orBits(int data, int bits) {
        data |= bits;
        return data ;
    }

    public static int clearBits(int data, int bits) {
        data &= (~bits);
        return data ;
    }

    public static long joinInts(int x, int y) {
        return (((long)x & 0xFFFFFFFFL) << 32) |
                (long)y & 0xFFFFFFFFL ;
    }
}
