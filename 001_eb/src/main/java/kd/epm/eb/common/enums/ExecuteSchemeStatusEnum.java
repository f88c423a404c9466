package kd.epm.eb.common.enums;

/**
 * The status of a run of a share (allocation) scheme.
 */
public enum ExecuteSchemeStatusEnum {

    /** 执行中 */
    executing("0"),
    /** 执行成功 */
    success("1"),
    /** 执行失败 */
    failed("2");

    /**
     * The status code of a run. "0" means it is still executing.
     */
    private final String number;

    ExecuteSchemeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
