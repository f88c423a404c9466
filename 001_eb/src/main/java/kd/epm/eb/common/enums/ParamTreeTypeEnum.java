package kd.epm.eb.common.enums;

/**
 * The nodes of the parameter settings tree whose parameters are read by code.
 */
public enum ParamTreeTypeEnum {

    /** 报表控制 */
    BGM_REPORT_CONTROL("bgm_report_control"),
    /** 规则 */
    BGMD_RULE("bgmd_rule");

    /**
     * The node's code in the parameter settings tree.
     */
    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
