/*
 * Plain holder for a float area's first position, last position and range type; it is read and
 * written only through its getters and setters, which store the strings without any checks.
 */
package kd.epm.eb.formplugin.report.excel.entity;

public class ReportImportDataFloatArea {
    private String floatAreaFirstPos;
    private String floatAreaLastPos;
    private String rangeType;

    public String getFloatAreaFirstPos() {
        return floatAreaFirstPos;
    }

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        this.floatAreaFirstPos = floatAreaFirstPos;
    }

    public String getFloatAreaLastPos() {
        return floatAreaLastPos;
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        this.floatAreaLastPos = floatAreaLastPos;
    }

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

}
