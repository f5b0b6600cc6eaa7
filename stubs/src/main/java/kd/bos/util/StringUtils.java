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
}
