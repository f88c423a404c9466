/*
 * Links the enabled and disabled states to a checkbox boolean, a stored string code and a
 * localized description.
 */
package kd.epm.eb.common.applyTemplate.constants;


import kd.bos.dataentity.resource.ResManager;

/**
 * 启用状态：复选框取值、存储编码和描述。
 */
public enum StatusEnum {
    /** 启用 */
    ENABLE(true, "1", "启用"),
    /** 禁用 */
    DISABLE(false, "0", "禁用");

    private final boolean value;
    private final String code;
    private final String desc;

    StatusEnum(boolean value, String code, String desc) {
        this.value = value;
        this.code = code;
        this.desc = desc;
    }

    public boolean getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // The resource id uses the code, so ENABLE loads StatusEnum_1 and DISABLE loads
        // StatusEnum_0.
        return ResManager.loadKDString(desc, "StatusEnum_" + code, "epm-eb-common");
    }
}
