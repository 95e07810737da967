package ralrarex.android.util;

/**
 * XORによるデータの変換
 */
public class XorCipher {
    private static byte[] key = new byte[]{0};

    /**
     * キーのセット 
     * @param srcData ユーザーデータ
     */
    public static void setKey(byte[] srcData) {
        // Stores the reference, so later changes to that array change the key.
        key = srcData;
    }

    /**
     * XOR 
     * @param srcData ユーザーデータ
     * @param key　キーのデータ
     */
    public static void xorBytes(byte[] srcData, byte[] key) {
        for (int i = 0; i < srcData.length; i++) {
            // The key repeats cyclically; an empty key with non-empty data throws
            // ArithmeticException. Applying the same key twice restores the data.
            srcData[i] ^= key[i % key.length];
        }
    }

    /**
     * セット済みのキーでXOR
     * @param srcData ユーザーデータ
     */
    public static void applyKey(byte [] srcData) {
        xorBytes(srcData, key);
    }

    /**
     * XORをユーザーデータで反転
     * @param srcData　ユーザーデータ
     * @param key キーのデータ
     */
    public static void xorWith(byte[] srcData, byte [] key) {
        xorBytes(srcData, key);
    }

    /**
     * XOR の逆演算
     * @param srcData　ユーザーデータ
     */
    public static void removeKey(byte [] srcData) {
        // Same operation as applyKey, since XOR undoes itself.
        xorWith(srcData, key);
    }
}
