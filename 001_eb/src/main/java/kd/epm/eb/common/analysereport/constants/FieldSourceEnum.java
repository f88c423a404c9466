/*
 * Each field source holds the string code under which it is stored, read through getValue.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 展示字段的来源。
 */
public enum FieldSourceEnum {
    /** 函数返回字段 */
    FUNCTIONBACK("1"),
    /** 自定义字段 */
    CUSTOM("2");

    private final String value;

    FieldSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
