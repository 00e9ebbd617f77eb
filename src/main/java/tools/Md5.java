/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密工具(小写十六进制)
 */
public class Md5 {
    public static String encryption(String plainText) {
        StringBuffer buf = new StringBuffer("");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(plainText.getBytes("UTF-8"));
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xff maps a negative byte into 0..255, so %02x always prints two
                // digits; for example, byte -1 becomes "ff".
                buf.append(String.format("%02x", b[i] & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If MD5 or UTF-8 is unavailable, the empty buffer is returned.
        return buf.toString();
    }
}
