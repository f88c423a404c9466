package kd.epm.eb.common.enums;

/**
 * The event an examine check runs on; the number is what a check report keeps (executetype).
 */
public enum TriggerEventEnum {

    /** 编制时检查 */
    PREPARING_CHECK("1"),
    /** 预算表提交 */
    BUDGET_TABLE_SUBMIT("2");

    /**
     * Numbers start at "1": the preparing check is "1", the budget table submit "2".
     */
    private final String number;

    TriggerEventEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
