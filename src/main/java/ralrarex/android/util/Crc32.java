/*
 * Computes the reflected CRC-32 with polynomial 0xEDB88320 over a whole byte array. It uses a
 * 256-entry lookup table that is built on first use.
 */
package ralrarex.android.util;

public class Crc32 {

    private static long [] crcTable = null;

    private static long updateCrc(long crcRemainder, byte [] bufferToAccumulate, int offset) {
        if (crcTable == null) buildTable();

        // offset is used as the number of bytes read from index 0. Each step combines one byte
        // with the low eight bits of the register to pick a table entry.
        for (int i=0; i<offset; i++) {
            byte b = bufferToAccumulate[i];
            long temp1 = crcRemainder >> 8;
            long temp2 = crcTable[ (int) (((int)crcRemainder ^ b) & 0x000000FFL) ];
            crcRemainder = temp1 ^ temp2;
        }
        return crcRemainder ;
    }

    public static long checksum(byte [] buf) {
        long crcRemainder = 0xFFFFFFFFL;
        crcRemainder = updateCrc(crcRemainder, buf, buf.length);
        // The register starts as all ones and is inverted at the end, so an empty array returns 0.
        return (crcRemainder ^ 0xFFFFFFFFL) ;
    }

    private static void buildTable() {
        long polynomial = 0xEDB88320L;
        long temp = 0L;
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            temp = i;
            for (int j = 8; j > 0; j--) {
                // the polynomial is applied when the low bit is set
                if ((temp & 1) == 1) {
                    temp = (temp >> 1) ^ polynomial;
                }
                else {
                    temp >>= 1;
                }
            }

            crcTable[i] = temp;
        }
    }

}
