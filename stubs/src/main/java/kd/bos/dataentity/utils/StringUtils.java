// Stand-in for the platform's string helpers, written for this project.
package kd.bos.dataentity.utils;

public class StringUtils {
    /** An empty text field is stored as one space, so blank counts as empty too. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String join(java.util.Collection<?> items, String separator) {
        return join(items.toArray(), separator);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
            sb.append(i == 0 ? "" : separator).append(items[i]);
        return sb.toString();
    }
}
