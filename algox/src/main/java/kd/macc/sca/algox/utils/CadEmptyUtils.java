package kd.macc.sca.algox.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness test shared by the cost applications.
 */
public class CadEmptyUtils {

    /**
     * Empty are: null, a blank string, an empty collection, map or array, and a number equal to
     * zero. An id of 0L therefore counts as "not set", and so does a zero BigDecimal, which
     * callers rely on before dividing by it.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Because of trim, whitespace-only text counts as empty.
            return obj.toString().trim().isEmpty();
        }
        // signum ignores scale, so 0.00 and 0E+3 both count as empty.
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers are compared as double, so 0, 0L and -0.0 are empty and NaN is not.
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
