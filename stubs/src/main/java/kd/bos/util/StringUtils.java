// Stand-in for the platform string helper, written for this project from its call sites.
package kd.bos.util;

public class StringUtils {
    /** As kd.bos.dataentity.utils.StringUtils: blank counts as empty. */
    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String stripEnd(String s, String chars) {
        return org.apache.commons.lang3.StringUtils.stripEnd(s, chars);
    }
}
