/*
 * Wraps AESCrypt with a key fixed at construction; encrypt and decrypt pass that key and the value
 * through and propagate GeneralSecurityException to callers.
 */
package lct.vdispatch.appBase.utils;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;

public class Encryptor {
    private String mKey;

    public Encryptor(String key)
    {
        mKey = key;
    }

    public String encrypt(String value) throws GeneralSecurityException {
        return AESCrypt.encrypt(mKey, value);
    }

    public String decrypt(String securedValue) throws GeneralSecurityException {
        return AESCrypt.decrypt(mKey, securedValue);
    }
}
