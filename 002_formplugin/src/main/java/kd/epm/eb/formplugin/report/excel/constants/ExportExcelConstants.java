/*
 * Holds a single shared string constant for the Excel import and export code.
 */
package kd.epm.eb.formplugin.report.excel.constants;

/**
 *
 *导入导出相关的常量类
 */
public class ExportExcelConstants {
	
    public static final String Kingdee = "Kingdee";

}
