package ralrarex.android.util;

import java.util.Base64;

/**
 * Base64, the text encoding of the server protocol: SyncClient.buildUrl sends the scrambled query
 * string in this form, and the server decodes it the same way.
 */
public class Codec {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}
