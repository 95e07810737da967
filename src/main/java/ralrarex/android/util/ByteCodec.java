/*
 * Converts between big-endian byte arrays and long, int and short values. Reads start at index 0,
 * and a long is written as eight bytes, most significant first.
 */
package ralrarex.android.util;

public class ByteCodec {
    /** 
     * long型の読み込み 
     * @param array 読み込み元の配列
     * @return　読み込まれたlong型データ
     */
    public static long readLong(byte [] array) {
        // Each byte is masked with 0xff before widening, so a negative byte cannot sign-extend
        // into the higher bits. The array needs at least eight entries.
        return ((long)((long)(array[0] & 0xff) << 56) | (long)((long)(array[1] & 0xff) << 48) | 
                        (long)((long)(array[2] & 0xff) << 40) | (long)((long)(array[3] & 0xff) << 32) | 
                        (long)((long)(array[4] & 0xff) << 24) | (long)((long)(array[5] & 0xff) << 16) | 
                        (long)((long)(array[6] & 0xff) << 8) | (long)(array[7] & 0xff));
    }

    /** 
     * バイト配列に変換
     * @param data 変換を行うlong型のデータ
     * @return 変換された後のバイト配列
     */
    public static byte [] toBytes(long data) {
        return ByteCodec.writeLongTo(data, new byte[8]);
    }

    /** 
     * バイト配列に変換
     * @param data 変換を行うlong型のデータ
     * @param array　変換先のバイト配列
     * @return 変換された後のバイト配列
     */
    public static byte [] writeLongTo(long data, byte [] array) {
        // Byte 0 takes bits 56 to 63, so 0x0102L becomes {0,0,0,0,0,0,1,2}. The given array is
        // filled in place and returned, and it needs room for eight bytes.
        array[0] = (byte)((data >> 56) & 0xff);
        array[1] = (byte)((data >> 48) & 0xff);
        array[2] = (byte)((data >> 40) & 0xff);
        array[3] = (byte)((data >> 32) & 0xff);
        array[4] = (byte)((data >> 24) & 0xff);
        array[5] = (byte)((data >> 16) & 0xff);
        array[6] = (byte)((data >>  8) & 0xff);
        array[7] = (byte)((data >>  0) & 0xff);
        return array ;
    }

    public static int readInt(byte [] array) {
        return (int)(((int)(array[0] & 0xff) << 24) | ((int)(array[1] & 0xff) << 16) | 
                ((int)(array[2] & 0xff) << 8) | (int)(array[3] & 0xff));
    }

    /** 
     * @param array　読み込み元の配列
     * @return　読み込まれたshort型データ
     */
    public static short readShort(byte [] array) {
        // The bytes {0x80, 0x01} give 0x8001, which the short cast turns into -32767.
        return (short)(((array[0] & 0xff) << 8) | (array[1] & 0xff));
    }

}
