package kd.epm.eb.common.utils;

/**
 * Helpers for the long ids of base data: null and 0 both mean "no id".
 */
public class IDUtils {

    private IDUtils() {
    }

    /**
     * A null id or 0 counts as not set.
     */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /**
     * Reads an id from a Long, any other Number or its text; null, blank text or text that is not
     * a number gives 0.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
