/*
 * String checks for integer form, built on a full-string regex match.
 */
package app.note;

import java.util.regex.Pattern;

public abstract class NumberUtils {
    public static boolean isNonNegativeInteger(String str) {
        return !StringUtils.isBlank(str) && ("0".equals(str) || isPositiveInteger(str));
    }

    public static boolean matchesRegex(String regex, String content) {
        return content != null && !content.trim().equals("") && Pattern.compile(regex).matcher(content).matches();
    }

    public static boolean isPositiveInteger(String str) {
        // matches() needs the whole string to match: "+12" and "7" pass, while "0", "012" and "-3"
        // do not.
        return !StringUtils.isBlank(str) && matchesRegex("^\\+{0,1}[1-9]\\d*", str);
    }
}
