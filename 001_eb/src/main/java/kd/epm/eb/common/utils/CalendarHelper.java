/*
 * Reports the year, half year, quarter and month of the time last passed to setTime, using one
 * Calendar in the default time zone. Before setTime is called, the getters report the moment the
 * instance was created.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历：取一个时间所在的年、半年、季度、月。
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    public void setTime(Date time) {
        calendar.setTime(time);
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public int getCurrentlyMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    /** 1 to 4. */
    public int getCurrentlyQuarter() {
        // Calendar.MONTH counts from 0, so May (4) gives 4 / 3 + 1 = 2.
        return calendar.get(Calendar.MONTH) / 3 + 1;
    }

    /** 1 (January to June) or 2. */
    public int getCurrentlyHalfYear() {
        // Months 0 to 5, January to June, give 1.
        return calendar.get(Calendar.MONTH) < 6 ? 1 : 2;
    }

    /** The day of the date at 00:00:00.000. */
    public static Date clearTime(Date date) {
        if (date == null) {
            return null;
        }
        // Works on a fresh Calendar, so the given date is not changed and the midnight is in the
        // default time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
