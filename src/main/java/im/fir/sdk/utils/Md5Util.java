/*
 * Hashes a string's UTF-8 bytes with MessageDigest MD5 and spells the digest out byte by byte.
 */
package im.fir.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    /**
     * 字符串的MD5，32位小写十六进制
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // For x, Formatter treats a byte as unsigned, so a negative byte such as -1 still
                // gives two digits, ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is wrapped in an
            // unchecked one rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
