package kd.epm.eb.common.utils;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dates as texts and back, and the time ranges of the list filters (today, this week, this month, ...).
 */
public class DateTimeUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateTimeUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new format is made for each call, because SimpleDateFormat is not thread-safe. A null
        // date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date of a value: a Date as it is, else its text parsed in one of the usual patterns (null when none fits). */
    public static Date parse(Object value) {
        return ConvertUtils.toDate(value);
    }

    /**
     * The text of a date (in a usual pattern, or as Date.toString() writes it) written as "yyyy-MM-dd HH:mm:ss";
     * a text that is no date is given back as it is.
     */
    public static String formatFromStr(String text) {
        Date date = ConvertUtils.from(text);
        if (date == null && text != null && !text.trim().isEmpty()) {
            try {
                // This is the form Date.toString() writes. Locale.US lets the English day and
                // month names parse whatever the default locale.
                date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(text.trim());
            } catch (java.text.ParseException e) {
                return text;
            }
        }
        return date == null ? text : new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }

    public static Date parseToDate(String text) {
        return ConvertUtils.from(text);
    }

    /** Parses the text; with dayOnly the time of day is dropped. */
    public static Date parseToDate(String text, boolean dayOnly) {
        Date date = ConvertUtils.from(text);
        if (date == null || !dayOnly) {
            return date;
        }
        // The day is taken in the system default time zone.
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return toDate(day.atStartOfDay());
    }

    /** The start (00:00:00) of the day of the text. */
    public static Date getDayStartTime(String text) {
        Date date = ConvertUtils.from(text);
        return date == null ? null : toDate(toDay(date).atStartOfDay());
    }

    /** The end (23:59:59) of the day of the text. */
    public static Date getDayEndTime(String text) {
        Date date = ConvertUtils.from(text);
        return date == null ? null : toDate(toDay(date).atTime(LocalTime.of(23, 59, 59)));
    }

    /** startDate (the start of today) and endDate (its end). */
    public static Map<String, Date> getTodayTime() {
        LocalDate today = LocalDate.now();
        return range(today, today);
    }

    /** From Monday to Sunday of this week. */
    public static Map<String, Date> getThisWeekTime() {
        // A week runs Monday to Sunday, so on a Sunday this gives the Monday six days earlier.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        return range(monday, monday.plusDays(6));
    }

    public static Map<String, Date> getThisMonthTime() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The first of next month minus one day is the last day of this month, for example 28 or
        // 29 for February.
        return range(first, first.plusMonths(1).minusDays(1));
    }

    public static Map<String, Date> getLastMonthTime() {
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        return range(first, first.plusMonths(1).minusDays(1));
    }

    /** The three months before this one. */
    public static Map<String, Date> getLastThreeMonthTime() {
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        // When the current month is 5, the range runs from the first of month 2 to the last day of
        // month 4.
        return range(thisMonth.minusMonths(3), thisMonth.minusDays(1));
    }

    /** Whether the periods [start1, end1] and [start2, end2] overlap; a null end is open. */
    public static boolean isTimeCross(Date start1, Date end1, Date start2, Date end2) {
        // before() is strict, so periods that meet at one instant overlap. A null start is open as
        // well.
        boolean firstEndsBefore = end1 != null && start2 != null && end1.before(start2);
        boolean secondEndsBefore = end2 != null && start1 != null && end2.before(start1);
        return !firstEndsBefore && !secondEndsBefore;
    }

    private static Map<String, Date> range(LocalDate first, LocalDate last) {
        Map<String, Date> range = new HashMap<>(2);
        range.put("startDate", toDate(first.atStartOfDay()));
        range.put("endDate", toDate(last.atTime(LocalTime.of(23, 59, 59))));
        return range;
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" text; text that does not fit the pattern is an error. */
    public static Date parseDate(String text) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(DEFAULT_PATTERN).parse(text);
    }

    /** The date the given minutes later (earlier when negative). */
    public static Date addMinute(Date date, int minutes) {
        // The long factor keeps minutes * 60000 from overflowing int.
        return new Date(date.getTime() + minutes * 60_000L);
    }
}
