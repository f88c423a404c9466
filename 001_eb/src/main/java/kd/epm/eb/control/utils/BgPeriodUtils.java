package kd.epm.eb.control.utils;

import java.util.Calendar;
import java.util.Date;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Period member numbers used by budget control.
 * Standard (EB) models keep the year and the period apart: year "FY2024", periods "M_M01" (month),
 * "M_Q1" (quarter), "M_HF1" (half year). Budget-period models join them: "FY2024.M01", "FY2024.Q1",
 * "FY2024.HF1", and the year itself "FY2024".
 */
public class BgPeriodUtils {

    private static final String YEAR_PREFIX = "FY";

    private static final String PERIOD_PREFIX = "M_";

    /**
     * The year part of a period number: "FY2024.M01" gives "FY2024"; a number without a dot is
     * returned as it is.
     */
    public static String getYear(String periodNumber) {
        if (StringUtils.isEmpty(periodNumber)) {
            return periodNumber;
        }
        int index = periodNumber.indexOf('.');
        return index < 0 ? periodNumber : periodNumber.substring(0, index);
    }

    public static String getPeriodYear(int year) {
        return YEAR_PREFIX + year;
    }

    public static String getPeriodMonth(int month) {
        return PERIOD_PREFIX + "M" + twoDigits(month);
    }

    public static String getPeriodQuarter(int quarter) {
        return PERIOD_PREFIX + "Q" + quarter;
    }

    public static String getPeriodHalfYear(int halfYear) {
        return PERIOD_PREFIX + "HF" + halfYear;
    }

    public static String getBgPeriodMonth(int year, int month) {
        return getPeriodYear(year) + ".M" + twoDigits(month);
    }

    public static String getBgPeriodQuarter(int year, int quarter) {
        return getPeriodYear(year) + ".Q" + quarter;
    }

    /**
     * The half year is worked out from the quarter: quarters 1 and 2 give HF1, 3 and 4 give HF2.
     */
    public static String getBgPeriodHalfYear(int year, int quarter) {
        return getPeriodYear(year) + ".HF" + (quarter <= 2 ? 1 : 2);
    }

    /**
     * The business time a control parameter stands for: the first day of the month its year and
     * period members name (a quarter or half year counts as its last month, the year total as
     * December). The original (record) side is read first, then the budget side.
     */
    public static Date parseBizTime(IBudgetBalance controlParam) {
        String yearNum;
        String periodNum;
        if (controlParam.getBizModel() != null && controlParam.getBizModel().isEBByModel()) {
            yearNum = getMemberNumber(controlParam, SysDimensionEnum.Year.getNumber());
            periodNum = getMemberNumber(controlParam, SysDimensionEnum.Period.getNumber());
        } else {
            String budgetPeriod = getMemberNumber(controlParam, SysDimensionEnum.BudgetPeriod.getNumber());
            if (StringUtils.isEmpty(budgetPeriod)) {
                // With no budget-period member on either side, the current time is used.
                return new Date();
            }
            // "FY2024.Q1" splits into "FY2024" and "Q1"; a bare "FY2024" has no period part and is
            // read as the year total.
            String[] arr = budgetPeriod.split("\\.");
            yearNum = arr[0];
            periodNum = arr.length > 1 ? arr[1] : "YearTotal";
        }
        return parseBizTime(yearNum, periodNum);
    }

    public static Date parseBizTime(String yearNum, String periodNum) {
        if (StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            // Without both numbers, the current time is used.
            return new Date();
        }
        // Only the digits count: "FY2024" gives 2024, and "M_M03" gives "03".
        String year = digits(yearNum);
        String number = digits(periodNum);
        int month;
        // A two-letter "M_" or "Q_" prefix is dropped so the kind letter comes first: "M_Q3" gives
        // "Q3". Budget-period parts such as "Q3" are already bare.
        String kind = periodNum.startsWith(PERIOD_PREFIX) || periodNum.startsWith("Q_") ? periodNum.substring(2) : periodNum;
        // A period with no digits at all, as in "YearTotal", also means December.
        if (periodNum.endsWith("YearTotal") || number.isEmpty()) {
            month = 12;
        } else if (kind.startsWith("Q")) {
            // A quarter maps to its last month: Q3 gives 3 * 3 = 9, September.
            month = Integer.parseInt(number) * 3;
        } else if (kind.startsWith("HF") || kind.startsWith("H")) {
            // A half year maps to its last month: HF1 gives June and HF2 gives December.
            month = Integer.parseInt(number) * 6;
        } else {
            month = Integer.parseInt(number);
        }
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight on the first of the
        // month.
        calendar.clear();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        // Calendar months count from 0, so month 9 is set as 8.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static String getMemberNumber(IBudgetBalance controlParam, String dimensionNumber) {
        // The lookup with false is tried first; the one with true is used only when the first
        // finds no member or a member without a number.
        Member member = controlParam.getMember(false, dimensionNumber);
        if (member == null || StringUtils.isEmpty(member.getNumber())) {
            member = controlParam.getMember(true, dimensionNumber);
        }
        return member == null ? null : member.getNumber();
    }

    private static String digits(String text) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                str.append(text.charAt(i));
            }
        }
        return str.toString();
    }

    private static String twoDigits(int value) {
        // Pads one-digit values: 3 gives "03" and 12 stays "12", so months read "M_M03" and
        // "FY2024.M03".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
