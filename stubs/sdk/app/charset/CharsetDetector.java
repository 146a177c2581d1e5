package app.charset;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the text-encoding detector library the TXT import uses (account/BookFiles).
 * Looks at the first bytes of a file: a byte-order mark, else valid UTF-8, else the settings'
 * fallback charset.
 */
public class CharsetDetector {
    private static final CharsetDetector INSTANCE = new CharsetDetector();
    private DetectorSettings settings = DetectorSettings.getDefault();

    public static CharsetDetector getInstance() {
        return INSTANCE;
    }

    public void setConfig(DetectorSettings settings) {
        this.settings = settings;
    }

    public Charset detect(InputStream in, int length) throws IOException {
        byte[] buf = new byte[length];
        int n = 0;
        for (int r; n < length && (r = in.read(buf, n, length - n)) > 0; ) {
            n += r;
        }
        if (n >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (n >= 2 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        if (n >= 2 && (buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        return isUtf8(buf, n) ? StandardCharsets.UTF_8 : Charset.forName(settings.fallbackCharset);
    }

    /** A sequence cut off at the end of the sample still counts as UTF-8. */
    private static boolean isUtf8(byte[] b, int n) {
        for (int i = 0; i < n; ) {
            int c = b[i] & 0xFF;
            int follow = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
            if (follow < 0) {
                return false;
            }
            for (int k = 1; k <= follow && i + k < n; k++) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
