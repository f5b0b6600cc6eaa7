/*
 * Each getter makes one query of cad_bgparam through getValue, then turns the trimmed text into
 * the wanted type or falls back to the default.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters: key/value rows of cad_bgparam maintained by the administrator. A key
 * without a row, or with a blank value, gives the caller's default.
 */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value that is not a whole number, such as "12.5" or "abc", also gives the default
            // instead of throwing.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The Scm getters read the same cad_bgparam rows as the Cad getters, with the same fallbacks.
     */
    public static String getScmParamForString(String key, String defaultValue) {
        return getCadBgParamForString(key, defaultValue);
    }

    public static int getScmParamForInt(String key, int defaultValue) {
        return getCadParamForInt(key, defaultValue);
    }

    private static String getValue(String key) {
        // queryOne takes one row for the key. No row, a null value or a value of only spaces gives
        // null; otherwise the value is trimmed, so " 30 " comes back as "30".
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter("key", "=", key).toArray());
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
