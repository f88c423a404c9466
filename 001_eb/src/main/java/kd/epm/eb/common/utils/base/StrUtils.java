package kd.epm.eb.common.utils.base;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * String helpers of the rule and examine pages.
 */
public class StrUtils {

    private StrUtils() {
    }

    /** Replaces each "{}" of the pattern with the next argument, in order. */
    public static String format(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(pattern.length() + 16);
        int from = 0;
        int argIndex = 0;
        while (true) {
            int at = pattern.indexOf("{}", from);
            // Extra "{}" are left as they are and extra arguments are ignored: format("a={} b={}",
            // 1) gives "a=1 b={}". A null argument prints "null".
            if (at < 0 || args == null || argIndex >= args.length) {
                text.append(pattern, from, pattern.length());
                return text.toString();
            }
            text.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
    }

    public static String join(String separator, Collection<?> values) {
        if (values == null) {
            return "";
        }
        // Null elements print as "null"; a null collection gives "".
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /** A new random id without dashes. */
    public static String getSimpleUuidIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new random id led by the current time (yyyyMMddHHmmssSSS), so ids sort by creation. */
    public static String getUuidIdWithDataString() {
        // A new SimpleDateFormat is made on each call, since one instance must not be shared
        // between threads. The id is 17 digits plus 32 hex characters, 49 in all.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getSimpleUuidIdString();
    }

    public static String getBase64EncodeString(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getBase64unEncodeString(String text) {
        // Text that is not valid Base64 makes decode throw IllegalArgumentException.
        return text == null ? null : new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** The text with full-width characters (and the ideographic space) turned into their half-width forms. */
    public static String getDbcString(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        return new String(chars);
    }

    /**
     * Where the keys occur in the text: start index to key. At one index the longest key wins, and an occurrence
     * inside an earlier match is not counted.
     */
    public static Map<Integer, String> getIndexStringMap(String text, Collection<String> keys) {
        // A TreeMap keeps the matches in text order.
        Map<Integer, String> found = new TreeMap<>();
        if (text == null || keys == null || keys.isEmpty()) {
            return found;
        }
        int i = 0;
        while (i < text.length()) {
            String best = null;
            for (String key : keys) {
                // Empty keys are skipped, because they would match at every index without moving
                // i.
                if (key != null && !key.isEmpty() && text.startsWith(key, i) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best == null) {
                i++;
            } else {
                found.put(i, best);
                // Jumping past the match keeps overlapping occurrences out: in "abcab" with keys
                // "ab" and "abc", 0 -> "abc" and 3 -> "ab".
                i += best.length();
            }
        }
        return found;
    }
}
