// Stand-in for the platform's array helpers, written for this project.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static Object[] addAll(Object[] a, Object... b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
