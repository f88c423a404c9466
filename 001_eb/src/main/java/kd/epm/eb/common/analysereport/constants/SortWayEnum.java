/*
 * Sort choices carry a stored code, with "0" meaning no sort; getSortWayByVal maps a code back and
 * returns null, not the constant NULL, for an unknown code.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 排序方式：不排序、按维度组取值升序/降序、按条件升序/降序。
 */
public enum SortWayEnum {
    /** 不排序 */
    NULL("0"),
    /** 按条件升序 */
    CONDITIONUP("1"),
    /** 按条件降序 */
    CONDITIONDOWN("2"),
    /** 按维度组取值升序 */
    GROUPUP("3"),
    /** 按维度组取值降序 */
    GROUPDOWN("4");

    private final String val;

    SortWayEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public static SortWayEnum getSortWayByVal(String val) {
        for (SortWayEnum value : values()) {
            if (value.val.equals(val)) {
                return value;
            }
        }
        return null;
    }
}
