package note;

import java.util.Base64;

/**
 * Decodes the OCR and typeset page payloads the server sends as Base64 text.
 */
public abstract class Codec {
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
