package kd.epm.eb.formplugin.report.excel.entity;

import java.io.Serializable;

/**
 * One error met while importing report data from Excel: at file level (the text alone), at sheet
 * level (the sheet name) or at cell level (sheet name, row and column of the source sheet).
 */
public class ReportImportDataErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where the error belongs.
     */
    public enum ErrorLevel {
        FILE, SHEET, CELL
    }

    private ErrorLevel errorLevel;

    private String errorDesc;

    private String sheetName;

    private int rowIndex;

    private int colIndex;

    /**
     * For FILE errors the sheet name stays null and row and column stay 0. Since 0 is also a real
     * cell position, check the level rather than the indexes.
     */
    public ReportImportDataErrorInfo(ErrorLevel errorLevel, String errorDesc) {
        this.errorLevel = errorLevel;
        this.errorDesc = errorDesc;
    }

    public ReportImportDataErrorInfo(ErrorLevel errorLevel, String errorDesc, String sheetName, int rowIndex,
            int colIndex) {
        this(errorLevel, errorDesc);
        this.sheetName = sheetName;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

}
