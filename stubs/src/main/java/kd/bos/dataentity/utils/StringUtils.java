// Stand-in for the host platform: string helpers (the commons-lang3 ones under the host's names).
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /** Whether a value is null or its text is blank (a field value of any kind). */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    /** Joins the values with no separator (nulls as empty text). */
    public static String join(Object... values) {
        return org.apache.commons.lang3.StringUtils.join(values);
    }

    public static String join(Object[] values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Object[] values, char separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Iterable<?> values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Iterable<?> values, char separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String[] split(String s, String separators) {
        return org.apache.commons.lang3.StringUtils.split(s, separators);
    }

    public static String[] split(String s, char separator) {
        return org.apache.commons.lang3.StringUtils.split(s, separator);
    }

    public static boolean startsWithAny(CharSequence s, CharSequence... prefixes) {
        return org.apache.commons.lang3.StringUtils.startsWithAny(s, prefixes);
    }
}
