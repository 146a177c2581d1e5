/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding and returns Base64 text; encryptDefault
 * does this with a key fixed in the code.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class DesCipher {

    public static String encryptDefault(String input) {
        String key = "YOUR_DES_KEY";
        return desEncrypt(key, input);
    }

    public static String desEncrypt(String key, String input) {
        // A null key, or one shorter than 8 characters, throws a RuntimeException before the input
        // is checked. After that, a null input returns null.
        if (key != null && key.length() >= 8) {
            if (input == null) {
                return null;
            } else {
                try {
                    Key desKey = createDesKey(key);
                    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    IvParameterSpec iv = new IvParameterSpec("12345678".getBytes("utf-8"));
                    // Mode 1 is Cipher.ENCRYPT_MODE. Flag 2 in the encode call below is
                    // Base64.NO_WRAP, so the result has no line breaks.
                    cipher.init(1, desKey, iv);
                    byte[] encrypted = cipher.doFinal(input.getBytes("utf-8"));
                    String result = new String(Base64.encode(encrypted, 2));

                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return input;
                }
            }
        } else {
            throw new RuntimeException("加密失败，key不能小于8位");
        }
    }

    public static Key createDesKey(String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // DESKeySpec uses only the first 8 bytes of the UTF-8 key, so keys that share those bytes
        // produce the same DES key.
        DESKeySpec spec = new DESKeySpec(key.getBytes("utf-8"));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = factory.generateSecret(spec);
        return secretKey;
    }
}
