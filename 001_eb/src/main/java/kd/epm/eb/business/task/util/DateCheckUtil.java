/*
 * Static helpers that check and reformat date strings with SimpleDateFormat, building a new
 * formatter on each call and returning false or null instead of throwing when parsing fails.
 */
package kd.epm.eb.business.task.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.epm.eb.common.utils.StringUtils;

public class DateCheckUtil {

    /**
     * 判断  日期字符串  日期格式  是否匹配
     * @param length 例如 8
     * @param sDate 例如  20210106
     * @param dateFormat 例如 yyyyMMdd
     */
    public static boolean isLegalDate(int length,String sDate,String dateFormat){
        // The cheap length test runs before any parsing, so "2021016" checked against a length of
        // 8 fails at once.
        if(sDate == null || sDate.length() != length){
            return false;
        }
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        formatter.setLenient(false);
        try {
            Date date = formatter.parse(sDate);
            String curDate = formatter.format(date);
            // The parsed date must format back to exactly the input, so "20210106" with yyyyMMdd
            // passes.
            return sDate.equals(curDate);
        } catch (Exception e) {
            // Any exception, including one from an invalid pattern, counts as not legal.
            return false;
        }
    }

    /**
     * 日期格式转换，失败时返回 null
     * @param dateStr  日期
     * @param fromFormat  日期格式
     * @param toFormat  目标日期格式
     */
    public static String convertDateFormat(String dateStr,String fromFormat, String toFormat){
        if(StringUtils.isEmpty(dateStr) || StringUtils.isEmpty(fromFormat) || StringUtils.isEmpty(toFormat)){
            return null;
        }
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat);
        SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormat);
        try{
            // This formatter is lenient by default, so "20211301" with yyyyMMdd rolls over to
            // January 2022 rather than failing.
            Date parse = fromDateFormat.parse(dateStr);
            return toDateFormat.format(parse);
        }catch (ParseException e){
            return null;
        }
    }
}
