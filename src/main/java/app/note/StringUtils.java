package app.note;

import java.util.Collection;

public abstract class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /** Text typed into an input: blank counts as empty. */
    public static boolean isEmptyText(CharSequence text) {
        return isBlank(text);
    }

    /** Joins the items' strings with sep; "" for null or empty. */
    public static String join(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    sb.append(sep);
                }
                sb.append(item);
                first = false;
            }
        }
        return sb.toString();
    }
}
