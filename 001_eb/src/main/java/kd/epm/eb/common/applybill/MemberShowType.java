package kd.epm.eb.common.applybill;

/**
 * 成员的显示方式：名称、编码或编码加名称。
 */
public enum MemberShowType {
    /** 名称 */
    NAME("1"),
    /** 编码 */
    NUMBER("2"),
    /** 编码+名称 */
    NAME_NUMBER("3");

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MemberShowType getEnumByValue(String key) {
        for (MemberShowType value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
