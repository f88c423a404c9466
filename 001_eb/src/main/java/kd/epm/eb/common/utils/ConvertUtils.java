package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions of values read from bills, rows and maps.
 */
public class ConvertUtils {

    /**
     * Longer patterns come first. parse accepts a matching prefix, so "yyyy-MM-dd" tried first
     * would silently drop the time of "2024-01-05 10:30:00".
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};
    /** Day 0 of OLE automation dates (the spreadsheet's date numbers). */
    private static final LocalDateTime OA_EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);

    private ConvertUtils() {
    }

    /** The value as a long; null, blank or unparsable text gives 0. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Going through BigDecimal accepts decimals and exponents: "12.9" gives 12 and "1E3"
            // gives 1000.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as a decimal; null or text that is not a number gives null. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            // Integral types convert exactly through long.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            // Goes through toString, so a double 0.1 gives 0.1 rather than its full binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        // Thousands separators are removed, so "1,234.5" gives 1234.5.
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a date: a Date as it is, a number as epoch milliseconds, text in one of the usual patterns; else null. */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // Any number is read as epoch milliseconds, not as an OLE date number.
            return new Date(((Number) value).longValue());
        }
        return from(value.toString());
    }

    /** Parses text in one of the usual date patterns; null when none fits. */
    public static Date from(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            // A new format is made on each call because SimpleDateFormat holds state and cannot be
            // shared between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects "2024-13-01" instead of rolling it over into the next
            // year.
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** The OLE automation date number (days since 1899-12-30, with the time as the fraction) of a date. */
    public static double convertToOADate(Date date) {
        // The date is read in the server's default time zone. A null date throws.
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        double millis = java.time.Duration.between(OA_EPOCH, time).toMillis();
        // A day has 86,400,000 ms. For example, 1900-01-01 12:00 is 2 days and 12 hours after the
        // epoch, which gives 2.5.
        return millis / 86_400_000d;
    }
}
