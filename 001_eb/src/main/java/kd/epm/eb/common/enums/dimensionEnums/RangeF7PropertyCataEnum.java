package kd.epm.eb.common.enums.dimensionEnums;

/**
 * What a row picked in the range F7 stands for: a dimension member, a variable or a custom
 * property value. The index is the "type" kept with the picked row.
 */
public enum RangeF7PropertyCataEnum {

    /** 成员 */
    Member("1"),
    /** 变量 */
    Var("2"),
    /** 属性值 */
    Property("3");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
