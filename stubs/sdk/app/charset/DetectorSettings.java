package app.charset;

/**
 * Stand-in for the text-encoding detector library the TXT import uses (account/BookFiles):
 * which charset to assume when the bytes are not Unicode.
 */
public class DetectorSettings {
    public final String fallbackCharset;

    public DetectorSettings(String fallbackCharset) {
        this.fallbackCharset = fallbackCharset;
    }

    /** Chinese text files that are not Unicode are mostly GBK. */
    public static DetectorSettings getDefault() {
        return new DetectorSettings("GBK");
    }
}
