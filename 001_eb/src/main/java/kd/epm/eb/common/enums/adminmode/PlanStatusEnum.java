package kd.epm.eb.common.enums.adminmode;

/**
 * The status of an administration mode plan: waiting for its start, running, or ended.
 */
public enum PlanStatusEnum {

    /** 待执行 */
    WAIT("0"),
    /** 执行中 */
    EXECUTING("1"),
    /** 已结束 */
    END("2");

    /**
     * Kept as text: "0" waiting, "1" running, "2" ended.
     */
    private final String index;

    PlanStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
