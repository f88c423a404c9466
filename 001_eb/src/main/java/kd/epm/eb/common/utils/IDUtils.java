package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
     * Reads an id from a Long, any other Number, a referenced record (its primary key) or its text;
     * null, blank text or text that is not a number gives 0.
     */
    public static Long toLong(Object value) {
        // A record is replaced by its primary key first, so the key goes through the same
        // conversion below. A null key gives 0.
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other number types are truncated, so a Double 12.9 gives 12.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        // Text that is not a whole number, such as "12.0" or "abc", gives 0 instead of throwing.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
    /** Whether two ids are the same, a null id counting as 0. */
    public static boolean equals(Long id1, Long id2) {
        // Two nulls, or null and 0, count as equal.
        return toLong(id1).equals(toLong(id2));
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return isNotNull(id);
    }

    /** Whether the value holds no id: null, a zero number, blank text or "0". */
    public static boolean isEmptyObj(Object value) {
        if (value == null) {
            return true;
        }
        // A fraction below 1, such as 0.5, truncates to 0 and counts as empty. The text "00" is
        // not "0", so it counts as holding an id.
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    /** The ids read from the values (see {@link #toLong(Object)}), in their order. */
    public static List<Long> toLongs(Collection<?> values) {
        // A null collection gives an empty list, not null. An unreadable value becomes 0 and keeps
        // its place in the list.
        List<Long> ids = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                ids.add(toLong(value));
            }
        }
        return ids;
    }

    public static List<Long> toLongs(List<?> values) {
        return toLongs((Collection<?>) values);
    }

    /** The ids read from the values, as a set in their order. */
    public static Set<Long> toLongs(Set<?> values) {
        // Duplicate ids collapse and keep their first position, so several unreadable values
        // become a single 0.
        return new LinkedHashSet<>(toLongs((Collection<?>) values));
    }

    /** The id of the value as text (see {@link #toLong(Object)}). */
    public static String toString(Object value) {
        return String.valueOf(toLong(value));
    }

    public static List<Long> toLongs(Object[] values) {
        return values == null ? new ArrayList<>(0) : toLongs(Arrays.asList(values));
    }

    /** The ids of a collection, an array or a single value. */
    public static List<Long> $toLongs(Object value) {
        // A primitive array such as long[] is not an Object[], so it is handled below as one
        // single value.
        if (value instanceof Collection) {
            return toLongs((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return toLongs((Object[]) value);
        }
        List<Long> ids = new ArrayList<>(1);
        // A null value gives an empty list.
        if (value != null) {
            ids.add(toLong(value));
        }
        return ids;
    }

    /** The ids as text, in their order (null stays null). */
    public static List<String> toStrings(Collection<Long> ids) {
        List<String> texts = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                // A null element stays a null entry, so the result has the same size and order as
                // ids.
                texts.add(id == null ? null : id.toString());
            }
        }
        return texts;
    }

    public static Collection<String> toStringCollection(Collection<Long> ids) {
        return toStrings(ids);
    }
}
