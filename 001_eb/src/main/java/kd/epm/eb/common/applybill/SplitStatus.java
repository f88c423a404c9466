/*
 * Each constant carries a fixed string code through getValue. There is no lookup from code back to
 * constant here.
 */
package kd.epm.eb.common.applybill;

/**
 * 分解单的分解状态（存于 splitstatus）。
 */
public enum SplitStatus {
    /** 未分解 */
    NOTSPLIT("0"),
    /** 已分解 */
    SPLITED("1");

    private final String value;

    SplitStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
