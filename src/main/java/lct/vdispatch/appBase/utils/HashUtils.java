/*
 * Hashes a string with SHA-256 and returns the 32-byte digest as 64 lower-case hex characters.
 */
package lct.vdispatch.appBase.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * SHA-256 of the UTF-8 text, as lower-case hex.
     */
    public static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // "%02x" on a byte prints it unsigned with two digits, so -1 gives "ff" and 10
                // gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
