package note;

import java.nio.charset.StandardCharsets;

/**
 * Turns downloaded page bytes back into the UTF-8 JSON text they hold.
 */
public abstract class Bytes {
    public static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
