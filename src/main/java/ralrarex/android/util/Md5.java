/*
 * Returns the MD5 digest of a byte array as a 32-character lowercase hex string, or an empty
 * string if the platform lacks MD5.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    public static String hexDigest(byte[] bytes) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            bytes = digest.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String s = Integer.toHexString(bytes[i] & 0xff);
                // toHexString omits leading zeros, so the byte 0x0a gives "a"; it is padded to
                // "0a" to keep two digits per byte.
                if (s.length() == 1) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }

        return result;
    }
}
