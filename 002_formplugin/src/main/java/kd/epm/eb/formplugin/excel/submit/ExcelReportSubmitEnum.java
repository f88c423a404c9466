/*
 * Lists four submission scopes, each with a string code and an index from 1 to 4. getEnumByIndex
 * scans the constants for a matching index and returns null for any index without a match, such as
 * 0 or 5.
 */
package kd.epm.eb.formplugin.excel.submit;

public enum  ExcelReportSubmitEnum {
    TASK("task",1),
    TASKORG("taskorg",2),
    REPORT("report",3),
    REPORTORG("reportorg",4);

    private String submitType;
    private int index;

    private ExcelReportSubmitEnum(String submitType,int index) {
        this.submitType = submitType;
        this.index = index;
    }

    public String getSubmitType() {
        return submitType;
    }

    public int getIndex() {
        return index;
    }

    public static ExcelReportSubmitEnum getEnumByIndex(int index){
        for (ExcelReportSubmitEnum se : ExcelReportSubmitEnum.values()) {
            if(index == se.index){
                return se;
            }
        }
        return null;
    }
}
