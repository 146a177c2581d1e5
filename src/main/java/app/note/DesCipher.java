/*
 * Encrypts text with DES in CBC mode and returns it as Base64. encryptWithDefaultKey passes a
 * built-in key to desEncrypt, which builds the key through createDesKey.
 */
package app.note;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class DesCipher {
    public static String encryptWithDefaultKey(String plainText) {
        return desEncrypt("DES_KEY_PLACEHOLDER", plainText);
    }

    public static String desEncrypt(String key, String plainText) {
        // A null key or one shorter than 8 chars throws before any crypto work, while a null
        // plaintext just returns null.
        if (key == null || key.length() < 8) {
            throw new RuntimeException("加密失败，key不能小于8位");
        } else if (plainText == null) {
            return null;
        } else {
            try {
                Key createDesKey = createDesKey(key);
                Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
                // Mode 1 is encrypt. The IV is fixed, so equal plaintexts under one key encrypt
                // identically.
                instance.init(1, createDesKey, new IvParameterSpec("12345678".getBytes("utf-8")));
                // Flag 2 is Base64.NO_WRAP, so the result has no line breaks.
                return new String(Base64.encode(instance.doFinal(plainText.getBytes("utf-8")), 2));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns the plaintext itself rather than an error.
                return plainText;
            }
        }
    }

    public static Key createDesKey(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // DESKeySpec uses only the first 8 bytes of the encoded key.
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("utf-8")));
    }
}
