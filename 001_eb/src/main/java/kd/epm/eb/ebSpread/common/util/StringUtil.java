package kd.epm.eb.ebSpread.common.util;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Two nulls count as equal; null and "" do not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
