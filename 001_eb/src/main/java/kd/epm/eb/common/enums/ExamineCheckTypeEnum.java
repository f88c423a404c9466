package kd.epm.eb.common.enums;

/**
 * How an examine compares its two sides: exactly, or within an absolute or a relative tolerance.
 */
public enum ExamineCheckTypeEnum {

    /** 精确比较 */
    EXACT("0"),
    /** 绝对值容差 */
    ABSOLUTE_VALUE("1"),
    /** 相对值容差 */
    RELATIVE_VALUE("2");

    /**
     * The check type code: EXACT is "0", and the tolerance kinds are "1" and "2".
     */
    private final String value;

    ExamineCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
