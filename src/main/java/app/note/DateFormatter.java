package app.note;

import app.util.DateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for times in milliseconds; the Date forms are in app.util.DateFormats.
 */
public abstract class DateFormatter {
    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static String formatDate(long time) {
        return format(time, DateFormats.DATE_PATTERN);
    }

    public static String formatDate(long time, String pattern) {
        return format(time, pattern);
    }

    /** Date and clock time of a bookmark or mark. */
    public static String formatTime(long time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /** Current time as sent to the server: no spaces, since callers put it in a URL unencoded. */
    public static String getCurrentTime() {
        return format(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }

    /** Parses a server time (milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"); null if none. */
    public static Date toDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        text = text.trim();
        if (text.matches("\\d{10,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", DateFormats.DATE_PATTERN}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
