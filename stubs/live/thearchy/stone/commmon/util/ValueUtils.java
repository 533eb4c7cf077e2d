// Stand-in for ValueUtils of the maker's "stone" library, which can't be had: only the members this project calls.
package live.thearchy.stone.commmon.util;

import java.util.regex.Pattern;

public class ValueUtils {

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    /**
     * The value as text, "" for null.
     */
    public static String isStringNull(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The value as a Long, 0 for null or empty text.
     */
    public static Long isLongNull(Object value) {
        String text = isStringNull(value);
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public static String[] stringSplit(String value, String separator) {
        return value.split(Pattern.quote(separator));
    }
}
