package app.note;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of the import counter file (Download/1.bin) that PdfCounter writes and reads back.
 */
public abstract class Document {
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }
}
