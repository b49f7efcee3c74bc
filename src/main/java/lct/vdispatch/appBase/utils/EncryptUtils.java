/*
 * Both encrypt and decrypt return their argument unchanged, with no transformation.
 */
package lct.vdispatch.appBase.utils;

public class EncryptUtils {
    public static String encrypt(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }
}
