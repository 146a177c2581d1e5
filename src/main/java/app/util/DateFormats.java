/*
 * Formats dates with SimpleDateFormat in the default locale and time zone, creating a new
 * formatter on each call so no formatter instance is shared between threads.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DateFormats {
    /**
     * Not final; formatDate reads it on every call, so reassigning it changes later output.
     */
    public static String DATE_PATTERN = "yyyy-MM-dd";

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static String formatDateTime(long time) {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(time));
    }

    public static String formatDate(Date date) {
        return (new SimpleDateFormat(DATE_PATTERN)).format(date);
    }
}
