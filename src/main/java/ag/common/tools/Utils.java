/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as hex text.
 */
package ag.common.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers.
 */
public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits ("" for null).
     */
    public static String md5(String text) {
        // A null argument is hashed as the empty string, so md5(null) and md5("") give the same
        // result.
        if (text == null) text = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xF after the shift drops the sign bits of a negative byte; byte
                // 0xA5 gives "a" then "5".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
