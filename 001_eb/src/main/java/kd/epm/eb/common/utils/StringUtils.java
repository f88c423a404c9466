package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * String checks of the product.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** Whether the text is null, empty or blank (the host keeps an empty text column as a blank). */
    public static boolean isEmpty(String value) {
        // Blank means trim leaves nothing, i.e. only chars up to the space.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    /** The values' texts joined by the separator (null values as empty text). */
    public static String join(Collection<?> values, String separator) {
        if (values == null) {
            // A null collection gives null; an empty one gives "".
            return null;
        }
        StringBuilder text = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                text.append(separator);
            }
            first = false;
            // For example, [a, null, b] with "," gives "a,,b".
            text.append(value == null ? "" : value);
        }
        return text.toString();
    }

    public static String join(Collection<?> values, char separator) {
        return join(values, String.valueOf(separator));
    }

    public static String join(Object[] values, String separator) {
        return values == null ? null : join(Arrays.asList(values), separator);
    }

    public static boolean isEmptyArray(String[] values) {
        return values == null || values.length == 0;
    }

    /** Replaces, in turn, each key (a regular expression) of the map by its value. */
    public static String replace(String text, Map<?, ?> replacements) {
        if (text == null || replacements == null) {
            return text;
        }
        for (Map.Entry<?, ?> entry : replacements.entrySet()) {
            // Keys are regular expressions, so "." matches any char, while "$" and "\" in values
            // stay literal. The order follows the map's iteration, and a later key can match text
            // an earlier one put in.
            text = text.replaceAll(String.valueOf(entry.getKey()), Matcher.quoteReplacement(String.valueOf(entry.getValue())));
        }
        return text;
    }

    /** Whether the text is Base64 (of the standard alphabet, padded to whole blocks) that decodes. */
    public static boolean isBase64Encode(String text) {
        // The length must be a multiple of 4, with at most two "=" at the end. The URL-safe
        // alphabet, line breaks and blank text give false.
        if (isEmpty(text) || text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]+={0,2}")) {
            return false;
        }
        try {
            // Decoding is the final check, and a failure gives false rather than an exception.
            Base64.getDecoder().decode(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
