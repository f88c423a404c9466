package kd.epm.eb.common.enums;

/**
 * Whether a record is in use or disabled (its "state").
 */
public enum StateEnum {

    /** 使用中 */
    USING("1"),
    /** 已禁用 */
    DISABLE("0");

    /**
     * In use is "1" and disabled "0", the reverse of the declaration order, so ordinal() does not
     * give the number.
     */
    private final String number;

    StateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
