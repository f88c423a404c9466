package kd.epm.eb.common.enums;

/**
 * The kinds of budget control messages.
 */
public enum ControlMessageTypeEnum {

    /** 预算余额不足 */
    BUDGET_NOT_ENOUGH("1"),
    /** 预算预警 */
    BUDGET_WARNING("2");

    /**
     * The kind code of a control message, kept as text.
     */
    private final String number;

    ControlMessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
