package kd.epm.eb.common.enums;

/**
 * The applications of the budgeting suite. The index is the report type a model of the
 * application carries (epm_model.reporttype) and the value kept in epm_userselect.application;
 * the app number is the application's id on the platform.
 */
public enum ApplicationTypeEnum {

    /** 全面预算（老） */
    EB("4", "eb"),
    /** 预算管理（新） */
    BG("6", "bg"),
    /** 预算手册 */
    BGMD("7", "bgmd"),
    /** 预算控制台 */
    BGBD("9", "bgbd");

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }
}
