// Stand-in for the platform string helper, written for this project from its call sites.
package kd.bos.util;

public class StringUtils {
    /** An empty text field is stored as one space, so blank counts as empty too. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String stripEnd(String s, String chars) {
        return org.apache.commons.lang3.StringUtils.stripEnd(s, chars);
    }
}
