/*
 * Static validators for codes and numbers. Each one compiles one of the class's regular
 * expressions per call and adds checks the pattern alone does not express, such as no leading
 * digit, no doubled or edge dots, and no edge underscores.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
* 字符串工具类
*/ 
public class CheckStringsUtil {
   /**
    * These leading characters are rejected by check, so member codes cannot start with a digit.
    */
   private static String[] num={"1","2","3","4","5","6","7","8","9","0"};
   private static String regEx="^(?!_)[a-zA-Z0-9]+$";
   private static String regEx1="^(?!_)[a-zA-Z0-9_.]+$";
   private static String regEx2="^[a-zA-Z0-9.]+$";
   private static String regEx3="^[\\u4E00-\\u9FA5A-Za-z0-9]+$";
   private static String regEx4="^[a-zA-Z0-9_]+$";
   private static String regEx5="^[a-zA-Z0-9_.-]+$";
   private static String regEx6="^(?!_)[a-zA-Z0-9-]+$";


    // 自定义属性允许数字、字母、中划线, 不允许 . ，
    public static boolean checkAllowNumStartForCustonProperty(String number){
        // Accepts only letters, digits and hyphens, and a digit may come first: "a-1" passes,
        // while "a.1" and "a_1" fail. number must be non-null, because Pattern.matcher rejects
        // null.
        Pattern pattern = Pattern.compile(regEx6);
        Matcher matcher = pattern.matcher(number);

        if(matcher.matches()&&!number.contains(".") && !number.contains(",") && !number.contains("，")){
            return true;
        }
        else{
            return false;
        }
    }

    //判断是否只含汉字、字母和数字
    public static boolean checkRegEx3(String number){
        // Blank or null input fails. Otherwise only CJK ideographs in U+4E00 to U+9FA5, letters
        // and digits pass, so "预算A1" passes and "A 1" fails.
        if(number!=null&&number.trim().length()!=0){
            Pattern pattern_hanzi = Pattern.compile(regEx3);
            Matcher matcher_hanzi = pattern_hanzi.matcher(number);
            if(!matcher_hanzi.matches()){
                return Boolean.FALSE;
            }else{
                return Boolean.TRUE;
            }
        }else{
            return Boolean.FALSE;
        }
    }
    /**
    * 校验成员编码
    * @return
    */
    public static boolean check(String number){
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Requires letters and digits only, with a non-digit first, so "A01" passes and "1A"
        // fails.
        if(    !StringUtils.startsWithAny(number, num)    && matcher.matches() && !number.contains(".")){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 校验成员编码(允许数字开头)
     * @param number
     * @return
     */
    public static boolean checkAllowNumStart(String number){
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Uses the same character set as check but allows a leading digit, so "1A" passes.
        if(matcher.matches()&&!number.contains(".") && !number.contains(",") && !number.contains("，")){
            return true;
        }
        else{
            return false;
        }
    }

	/**
     * 校验数字字段添加类型字段显示
     * @return
     */
    public static boolean checkNumber(String number){
    	// Allows letters, digits and dots, with each dot between other characters. "1.2.a" passes,
    	// while "1..2", ".5" and "5." fail. Blank input fails.
    	if(number!=null&&number.trim().length()!=0) {
    		Pattern pattern = Pattern.compile(regEx2);  
    		Matcher matcher = pattern.matcher(number); 
    		if(!matcher.matches()) {
    			return Boolean.FALSE;
    		}else if(number.contains("..")) {
    			return Boolean.FALSE;
    		}else if(number.startsWith(".")) {
    			return Boolean.FALSE;
    		}else if(number.endsWith(".")) {
    			return Boolean.FALSE;
    		}else {
    			return Boolean.TRUE;
    		}
    	}else {
    		return Boolean.FALSE;
    	}
    }
    
    /**
     * 校验数字字段添加类型字段显示
     * @return
     */
    public static boolean checkNumber4(String number){
    	// Allows letters, digits and underscores, with no underscore at either end. "a_b" passes,
    	// while "_a" and "a_" fail. Blank input fails.
    	if(number!=null&&number.trim().length()!=0) {
    		Pattern pattern = Pattern.compile(regEx4);  
    		Matcher matcher = pattern.matcher(number); 
    		if(!matcher.matches()) {
    			return Boolean.FALSE;
    		}else if(number.startsWith("_")) {
    			return Boolean.FALSE;
    		}else if(number.endsWith("_")) {
    			return Boolean.FALSE;
    		}else {
    			return Boolean.TRUE;
    		}
    	}else {
    		return Boolean.FALSE;
    	}
    }

    public static boolean checkNumber5(String number) {
        // Empty input fails. Otherwise letters, digits, underscores, dots and hyphens pass in any
        // position, including at the ends.
        if(StringUtils.isEmpty(number)){
            return false;
        }
        Pattern pattern = Pattern.compile(regEx5);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }
    
}
