package kd.epm.eb.common.enums;

/**
 * The kinds of single member F7 a list filter shows.
 */
public enum SingleF7TypeEnum {

    /** 普通 */
    COMMON("0"),
    /** 控制 */
    CONTROL("1");

    /**
     * Kept as text: "0" is common, "1" control.
     */
    private final String number;

    SingleF7TypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
