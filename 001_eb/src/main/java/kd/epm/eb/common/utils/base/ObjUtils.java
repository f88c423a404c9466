package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.convert.Convert;

/**
 * Null-safe reads of loosely typed values (row values, map values, ids).
 */
public class ObjUtils {

    private ObjUtils() {
    }

    public static Long getLong(Object value) {
        return Convert.toLong(value);
    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Boolean getBoolean(Object value) {
        return Convert.toBool(value);
    }

    /** The given values as an array, for SQL parameters. */
    public static Object[] getObjectArray(Object... values) {
        // The varargs array itself is returned; passing an Object[] returns that same array.
        return values;
    }

    public static boolean nullOrZero(Long value) {
        // Zero counts as unset, the same as null.
        return value == null || value == 0L;
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }

    /** Whether every one of the values is set (neither null nor 0); false for no values. */
    public static boolean notNullOrZero(Long[] values) {
        // An empty array gives false, not true.
        if (values == null || values.length == 0) {
            return false;
        }
        for (Long value : values) {
            if (nullOrZero(value)) {
                return false;
            }
        }
        return true;
    }
}
