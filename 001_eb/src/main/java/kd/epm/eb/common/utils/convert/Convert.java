package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.epm.eb.common.utils.ConvertUtils;

/**
 * Lenient conversions of values read from rows and maps: null (or text that does not parse) gives null.
 */
public class Convert {

    private Convert() {
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are cut toward zero: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Accepts decimals and exponents: "12.7" gives 12 and "1e3" gives 1000. Beyond the
            // long range only the low 64 bits are kept.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a long, or the default when it is null or not a number. */
    public static Long toLong(Object value, Long defaultValue) {
        Long number = toLong(value);
        return number == null ? defaultValue : number;
    }

    public static Integer toInt(Object value) {
        Long number = toLong(value);
        // Narrowed without a check: a long outside the int range wraps.
        return number == null ? null : number.intValue();
    }

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public static BigDecimal toBigDecimal(Object value) {
        return ConvertUtils.toDecimal(value);
    }

    public static Boolean toBool(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Only the integer part counts: 0.5 gives false and -1 gives true.
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        // Any other text, such as "y", gives null, not false.
        return null;
    }

    /** The value as a boolean, or the default when it is null or not a boolean. */
    public static Boolean toBool(Object value, Boolean defaultValue) {
        Boolean bool = toBool(value);
        return bool == null ? defaultValue : bool;
    }

    public static Date toDate(Object value) {
        return ConvertUtils.toDate(value);
    }

    /** The values as longs; values that are not numbers are left out. */
    public static Long[] toLongArray(Collection<?> values) {
        if (values == null) {
            return new Long[0];
        }
        // Order is kept. Values that do not convert are dropped, so the array can be shorter than
        // the input.
        return values.stream().map(Convert::toLong).filter(v -> v != null).toArray(Long[]::new);
    }
}
