/*
 * Each constant carries a string code, and getEnumByValue maps a code back to its constant.
 */
package kd.epm.eb.common.applybill;

/**
 * 成员的显示方式：名称、编码或编码加名称；值为显示方式按钮 btn_shownumber0..2 的序号。
 */
public enum MemberShowType {
    /** 名称 */
    NAME("0"),
    /** 编码 */
    NUMBER("1"),
    /** 编码+名称 */
    NAME_NUMBER("2");

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over the three constants, e.g. "2" gives NAME_NUMBER, and "3" or null gives
     * null.
     */
    public static MemberShowType getEnumByValue(String key) {
        for (MemberShowType value : values()) {
            // Calling equals on the constant's value keeps a null key from throwing.
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
