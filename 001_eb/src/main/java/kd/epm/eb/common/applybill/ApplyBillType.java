/*
 * Enumerates the apply bill kinds with their billtype codes, display names and form plugin class;
 * getBillTypeByNumber maps a stored code back to its constant.
 */
package kd.epm.eb.common.applybill;


import kd.bos.dataentity.resource.ResManager;

/**
 * 预算申请类单据的类型：编码（存于 billtype）、名称和单据界面插件。
 */
public enum ApplyBillType {
    /** 申请 */
    APPLY("1", "预算申请单", "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew"),
    /** 汇总 */
    COLLECY("2", "预算汇总单", "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew"),
    /** 分解 */
    SPLIT("3", "预算分解单", "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew"),
    /** 申请统计 */
    APPLYSTATISTICS("4", "申请统计", "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew"),
    /** 汇总查看统计 */
    COLLECTVIEWSTATISTICS("5", "汇总查看统计", "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew");

    private final String number;
    private final String name;
    private final String billPlugin;

    ApplyBillType(String number, String name, String billPlugin) {
        this.number = number;
        this.name = name;
        this.billPlugin = billPlugin;
    }

    public String getNumber() {
        return number;
    }

    /**
     * All five constants name the same plugin class.
     */
    public String getBillPlugin() {
        return billPlugin;
    }

    public String getName() {
        // The name is localized at call time, with the resource key built from the code, for
        // example ApplyBillType_2 for COLLECY.
        return ResManager.loadKDString(name, "ApplyBillType_" + number, "epm-eb-common");
    }

    public static ApplyBillType getBillTypeByNumber(String key) {
        for (ApplyBillType value : values()) {
            // Calling equals on the constant's code lets a null or unknown key fall through to
            // null instead of throwing.
            if (value.number.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
