package kd.epm.eb.common.elasticsearch;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in the audit indices are kept as UTC text, e.g. 2024-03-01T08:15:30.000Z.
 */
public class ESDateUtils {

    /**
     * The formatter is immutable and shared; the zone is required because an Instant alone has no
     * year or month fields to format.
     */
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ESDateUtils() {
    }

    /**
     * The date as UTC text; null stays null (an open end of a range).
     */
    public static String formatUTCDateFormat(Date date) {
        return date == null ? null : UTC_FORMAT.format(date.toInstant());
    }

    /**
     * Reads UTC text in the index format (or any ISO-8601 instant) back into a date.
     */
    public static Date parseUTCDate(String text) {
        // Empty text is read as no date, the same as null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text that is not an ISO-8601 instant throws DateTimeParseException.
        return Date.from(Instant.parse(text));
    }
}
