// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    /** The number of columns. */
    int size();

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return toLong(get(field));
    }

    default Long getLong(int index) {
        return toLong(get(index));
    }

    default Integer getInteger(String field) {
        Long l = toLong(get(field));
        return l == null ? null : l.intValue();
    }

    default Integer getInteger(int index) {
        Long l = toLong(get(index));
        return l == null ? null : l.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** A date; one the launcher's data gives as text (yyyy-MM-dd[ HH:mm:ss]) reads as that date. */
    default Date getDate(String field) {
        Object v = get(field);
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return java.sql.Timestamp.valueOf(((String) v).length() == 10 ? v + " 00:00:00" : (String) v);
        }
        return (Date) v;
    }

    private static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString();
        return s.isEmpty() ? null : Long.parseLong(s);
    }
}
