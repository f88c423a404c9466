/*
 * Holds one Excel-import error message with its sheet name and an integer level, starting at level
 * 0 and empty strings so getters return non-null values unless a setter passes null.
 */
package kd.epm.eb.formplugin.report.excel;

public class ExcelImportErrorInfo {

    private Integer level = 0;
    private String errorInfo = "";
    private String sheetName = "";

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }


}
