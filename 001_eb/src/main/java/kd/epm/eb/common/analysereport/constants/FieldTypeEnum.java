/*
 * Each display field type carries its stored code, "1" to "4"; there is no lookup from a code back
 * to a constant.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 展示字段的类型。
 */
public enum FieldTypeEnum {
    /** 文本 */
    TEXT("1"),
    /** 维度 */
    DIMMENSION("2"),
    /** 维度组 */
    DIMGROUP("3"),
    /** 条件 */
    CONDITION("4");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
