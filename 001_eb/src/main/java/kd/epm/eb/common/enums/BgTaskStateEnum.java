package kd.epm.eb.common.enums;

/**
 * State of a budget task process (eb_taskprocess.state).
 */
public enum BgTaskStateEnum {

    /** 未开始 */
    UNSTARTED("0"),
    /** 进行中 */
    UNDERWAY("1"),
    /** 已完成 */
    COMPLETED("2");

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
