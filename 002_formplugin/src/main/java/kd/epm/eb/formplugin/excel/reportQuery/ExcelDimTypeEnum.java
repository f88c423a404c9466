/*
 * Lists the positions a dimension can take in an Excel ad hoc analysis (hidden, page, row,
 * column), each with a string key and a numeric type code, where hidden and page share code 4.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

/**
 * 敏捷分析EXCEL对应的维度位置
 */

public enum ExcelDimTypeEnum {
    HIDE ("hide", 4),
    PAGE("page", 4),
    ROW ("row", 2),
    COL ("col", 1);

    private String dimType;
    private int index;

    private ExcelDimTypeEnum(String dimType, int index) {
        this.dimType = dimType;
        this.index = index;
    }

    public String getDimType() { return this.dimType; }
    public int getIndex() {
        return this.index;
    }
}
