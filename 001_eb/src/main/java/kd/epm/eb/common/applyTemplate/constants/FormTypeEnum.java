/*
 * Lists the form types an apply template serves, each with a code, a tab key and a localized
 * description.
 */
package kd.epm.eb.common.applyTemplate.constants;


import kd.bos.dataentity.resource.ResManager;

/**
 * 申请模板适用的单据类型：编码、页签标识和描述。
 */
public enum FormTypeEnum {
    /** 申请 */
    APPLY("1", "tab_apply", "申请"),
    /** 汇总 */
    COLLECT("2", "tab_collect", "汇总"),
    /** 分解 */
    SPLIT("3", "tab_split", "分解"),
    /** 审批 */
    APPROVE("4", "tab_approve", "审批");

    private final String code;
    private final String tabCode;
    private final String desc;

    FormTypeEnum(String code, String tabCode, String desc) {
        this.code = code;
        this.tabCode = tabCode;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getTabCode() {
        return tabCode;
    }

    public String getDesc() {
        // The resource id is built from the code, so COLLECT loads FormTypeEnum_2, with its stored
        // text as the default.
        return ResManager.loadKDString(desc, "FormTypeEnum_" + code, "epm-eb-common");
    }
}
