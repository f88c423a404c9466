/*
 * Fills in missing start and end dates of budget period members, either for one imported line held
 * as JSON or for every period member of a model loaded from the database. Both paths skip the
 * member numbered "BudgetPeriod", read the year from characters 2 to 5 of the member number and
 * the month and day from the effective or expiry fields, then pass them to calcDate. calcDate
 * builds a timestamp at the first or last second of that day and turns Feb 29 into Feb 28 in
 * non-leap years. The single instance is reached through getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;

public class DataModelRepairPeriod {

    //私有内部类我们只在第一次使用类的时候在物理内存里开辟空间，而之后所有对该类的调用都使用第一次开辟的内存空间。
    //1.延时加载：懒加载。
    //2.同步效率问题：性能上优于同步的getInstance()。
    //3.线程安全的实现。
    private static class InnerClass {
        private static DataModelRepairPeriod instance = new DataModelRepairPeriod();
    }

    public static DataModelRepairPeriod getInstance() {
        return InnerClass.instance;
    }

    private DataModelRepairPeriod() {
    }

    /**
     * 修复期间的时间字段
     */
    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        // The "BudgetPeriod" line gets no derived date and reports false, meaning nothing was
        // changed; every line must carry FNUMBER for this check to run.
        if (currentLine.getLineJsonObj().getString("FNUMBER").equals("BudgetPeriod")) {
            return false;
        }
        Object value = currentLine.getValue();
        String fieldName = currentLine.getFieldName();
        // Only a null or empty value is filled, so a date already present in the import is kept;
        // true tells the caller this line's value was replaced.
        if ("FSTARTDATE".equals(fieldName) && (value == null || StringUtils.isEmpty(value.toString()))) {
            currentLine.setValue(calcStartAndEndDate(currentLine.getLineJsonObj(), true));
            return true;
        }
        if ("FENDDATE".equals(fieldName) && (value == null || StringUtils.isEmpty(value.toString()))) {
            currentLine.setValue(calcStartAndEndDate(currentLine.getLineJsonObj(), false));
            return true;
        }
        return false;
    }

    private Date calcStartAndEndDate(JSONObject lineJson, boolean isStart) {
        String number = lineJson.getString("FNUMBER");
        // Takes characters 2 to 5 of the number as the year, e.g. "AB2023M01" gives "AB2023", then
        // "2023", so 2023; the number needs at least six characters with digits there, or parsing
        // throws.
        int year = Integer.parseInt(number.substring(0, 6).substring(2));
        int startMonth = lineJson.getIntValue("FEFFMONTH");
        int endMonth = lineJson.getIntValue("FEXPMONTH");
        int startDay = lineJson.getIntValue("FEFFDAY");
        int endDay = lineJson.getIntValue("FEXPDAY");
        Date date = null;
        if (isStart) {
            // Months are stored 1 to 12 but Calendar counts from 0, so FEFFMONTH 2 becomes
            // Calendar.FEBRUARY (1).
            date = calcDate(year, startMonth - 1, startDay, true);
        } else {
            date = calcDate(year, endMonth - 1, endDay, false);
        }
        return date;
    }

    /**
     * 修复周期开始结束时间
     */
    public boolean repairPeriod(long modelId) {
        //修数据
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Loads every period member of the model, with the month, day and date fields that the
        // repair reads and writes.
        DynamicObject[] datas = BusinessDataServiceHelper.load("epm_bperiodmembertree", "id,number,effmonth,expmonth,effday,expday,startdate,enddate ", qFilter.toArray());
        if (datas == null || datas.length == 0) {
            return true;
        }
        Collection<DynamicObject> needSaveRpts = new ArrayList(16);
        for (DynamicObject row : datas) {
            String number = row.getString("number");
            if (number.equals("BudgetPeriod")) {
                continue;
            }

            Date startDate = null;
            Date enddate = null;
            // A date is computed only when the stored one is null, so existing dates are never
            // overwritten.
            if (row.getDate("startdate") == null) {
                startDate = calcStartAndEndDate(row, true);
                row.set("startdate", startDate);
            }
            if (row.getDate("enddate") == null) {
                enddate = calcStartAndEndDate(row, false);
                row.set("enddate", enddate);
            }
            // calcDate never returns null, so both locals being null means neither date was
            // missing and the row needs no save.
            if (startDate == null && enddate == null) {
                continue;
            }
            needSaveRpts.add(row);
        }
        if (needSaveRpts.size() > 0) {
            // All rows come from the same entity, so the first row's type serves for the whole
            // batch, saved in one call.
            SaveServiceHelper.save(needSaveRpts.iterator().next().getDataEntityType(), needSaveRpts.toArray(new Object[0]));
        }
        return true;
    }

    private Date calcStartAndEndDate(DynamicObject row, boolean isStart) {
        // Uses the same year rule as the JSON variant: characters 2 to 5 of the number.
        int year = Integer.parseInt(row.getString("number").substring(0, 6).substring(2));
        int startMonth = row.getInt("effmonth");
        int endMonth = row.getInt("expmonth");
        int startDay = row.getInt("effday");
        int endDay = row.getInt("expday");
        Date date = null;
        if (isStart) {
            date = calcDate(year, startMonth - 1, startDay, true);
        } else {
            date = calcDate(year, endMonth - 1, endDay, false);
        }
        return date;
    }

    private static Date calcDate(int year, int month, int day, boolean isStart) {
        // Example: month 1 (February), day 29, year 2023 gives day 28; in 2024 day 29 is kept.
        if (month == Calendar.FEBRUARY && day == 29) { // month 0-11
            if (!isLeapYear(year)) {
                day = 28;
            }
        }
        Timestamp date = null;
        // set() leaves the millisecond field at its current value, which is why each branch then
        // sets the nanoseconds explicitly, replacing the whole fractional second.
        Calendar calendar = Calendar.getInstance();
        if (isStart) {
            calendar.set(year, month, day, 0, 0, 0);
            date = new Timestamp(calendar.getTimeInMillis());
            date.setNanos(0);
        } else {
            calendar.set(year, month, day, 23, 59, 59);
            date = new Timestamp(calendar.getTimeInMillis());
            // The end timestamp is 23:59:59 plus 999 nanoseconds in the default time zone.
            date.setNanos(999);
        }
        return date;
    }

    private static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 and 2024 are.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }
}
