/*
 * Show types carry their stored code through getVal: "1" for table and "2" for text.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 函数结果的展示方式：表格或文本。
 */
public enum FunctionShowType {
    /** 表格 */
    TABLE("1"),
    /** 文本 */
    TEXT("2");

    private final String val;

    FunctionShowType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
