package kd.epm.eb.common.utils;

import java.math.BigDecimal;

/**
 * 数值工具。
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /** The number as a BigDecimal (by its decimal text, so 0.1d gives 0.1); null stays null. */
    public static BigDecimal toDecimal(Number value) {
        // The cast covers null and BigDecimal alike; a BigDecimal comes back as the same instance.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(value.longValue());
        }
        // Double and Float go through their text: 0.1d gives 0.1, not the long binary expansion
        // new BigDecimal(0.1) would give.
        return new BigDecimal(value.toString());
    }
}
