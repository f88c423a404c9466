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

    /**
     * The stored type value; it is not the letter tag the selection uses.
     */
    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * The kind of a row kept in the F7's selection, by its tag there ("A" member, "B" variable, "C"
     * property value) or by its index; null for anything else.
     */
    public static RangeF7PropertyCataEnum of(String type) {
        // Letter tags are checked before indexes, so both "A" and "1" give Member; a null type
        // matches neither and gives null.
        if ("A".equals(type)) {
            return Member;
        } else if ("B".equals(type)) {
            return Var;
        } else if ("C".equals(type)) {
            return Property;
        }
        for (RangeF7PropertyCataEnum value : values()) {
            if (value.index.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
