/*
 * Each right-value type carries a stored code string; getTypeByVal scans the constants in order
 * for a matching code.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 条件右值的类型：固定值、维度组，或左右两维度组的更新率、差额与固定值比较。
 */
public enum ConditionCompareType {
    /** 固定值 */
    FIXDATA("1"),
    /** 维度组 */
    DIMGROUP("2"),
    /** 更新率：(左 - 右) / 右 * 100% 与固定值比较 */
    UPRATE("3"),
    /** 差额：左 - 右 与固定值比较 */
    SUBDATA("4");

    private final String value;

    ConditionCompareType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ConditionCompareType getTypeByVal(String value) {
        for (ConditionCompareType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // An unknown or null code matches no constant and yields null rather than an exception.
        return null;
    }
}
