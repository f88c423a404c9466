package kd.epm.eb.common.utils.period;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Budget period members (BudgetPeriod dimension): numbers are FYyyyy for a year and
 * FYyyyy.HFn, FYyyyy.Qn, FYyyyy.Mnn for its half years, quarters and months.
 */
public class BgPeriodHelper {

    private static final Pattern PERIOD_NUMBER = Pattern.compile("FY(\\d{4})(?:\\.(HF|Q|M)(\\d{1,2}))?", Pattern.CASE_INSENSITIVE);

    private BgPeriodHelper() {
    }

    /**
     * The first day (00:00) of the period the number names; null when the number is not a period
     * number.
     */
    public static Date periodNumberToDate(String periodNumber) {
        if (periodNumber == null) {
            return null;
        }
        // Surrounding blanks are dropped and letters may be of any case, so " fy2024.q3 " matches.
        Matcher matcher = PERIOD_NUMBER.matcher(periodNumber.trim());
        if (!matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        int month = 1;
        if (matcher.group(2) != null) {
            int index = Integer.parseInt(matcher.group(3));
            String type = matcher.group(2).toUpperCase();
            int months = "HF".equals(type) ? 6 : "Q".equals(type) ? 3 : 1;
            // Allowed indexes are HF 1-2, Q 1-4 and M 1-12. Anything else gives null.
            if (index < 1 || index > 12 / months) {
                return null;
            }
            // Example: FY2024.Q3 gives (3 - 1) * 3 + 1 = month 7, so 1 July 2024.
            month = (index - 1) * months + 1;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the date is 00:00 in the default time zone.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }
}
