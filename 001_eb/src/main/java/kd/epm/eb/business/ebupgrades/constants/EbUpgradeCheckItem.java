/*
 * Lists the upgrade pre-checks. Each constant pairs an item key with a MultiLangEnumBridge that
 * carries the check's Chinese description, a resource key and the epm-eb-formplugin resource
 * project. The private static factories build one bridge per constant while the enum initialises,
 * and getBridge turns that bridge into display text. Every item key matches its constant name when
 * case is ignored, but adjustbill is the only one written all in lowercase instead of camel case.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EbUpgradeCheckItem {
    /**
     * 检查预置期间
     */
    BUDGETPERIOD("budgetPeriod", getBudgetPeriod()),
    /**
     * 检查往来组织维度
     */
    INTERNALCOMPANY("internalCompany", getInternalCompany()),
    /**
     * 检查变动维度
     */
    CHANGETYPE("changeType", getChangeType()),
    /**
     * 检查编制用途
     */
    BUDGETTEMPLATE("budgetTemplate", getBudgetTemplate()),
    /**
     * 检查预算模板是否使用财年变量
     */
    TEMPLATEUSEPERIOD("templateUsePeriod", getTemplateUsePeriod()),
    /**
     * 检查预算体系数据采集方案
     */
    DATACOLLECTION("dataCollection", getDataCollection()),
    /**
     * 检查预算体系中的未提报表单实例
     */
    UNCOMMITREPORT("unCommitReport", getUnCommitReport()),
    /**
     * 检查预算流程数据的审核工作流中的报表实例
     */
    AUDITREPORT("auditReport", getAuditReport()),
    /**
     * 检查审核中的调整调剂单
     */
    ADJUSTBILL("adjustbill", getAdjustBill()),
    /**
     * 检查费用预算业务规则
     */
    BIZRULE("bizRule", getBizRule());


    private String item;
    private MultiLangEnumBridge bridge;

    public String getItem() {
        return item;
    }

    /**
     * Despite the name, this returns the localised text rather than the bridge, and it calls
     * loadKDString again on every call.
     */
    public String getBridge() {
        return bridge.loadKDString();
    }

    EbUpgradeCheckItem(String item, MultiLangEnumBridge bridge) {
        this.item = item;
        this.bridge = bridge;
    }

    /**
     * The suffixes _8, _9 and _10 belong to the first three constants, and _1 to _7 go to the rest
     * out of order, so a resource key cannot be derived from ordinal(). For example, BIZRULE uses
     * _5 while ADJUSTBILL uses _7.
     */
    private static MultiLangEnumBridge getBudgetPeriod() {
        return new MultiLangEnumBridge("检查费用预算体系的“预置期间”", "EbUpgradeCheckItem_8", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getInternalCompany() {
        return new MultiLangEnumBridge("检查往来组织维度", "EbUpgradeCheckItem_9", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getChangeType() {
        return new MultiLangEnumBridge("检查变动类型维度下的“实际数初始化“和”数据采集“维度成员", "EbUpgradeCheckItem_10", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBudgetTemplate() {
        return new MultiLangEnumBridge("检查是否存在编制用途为编制或查询，整表只读为“是“的预算模板", "EbUpgradeCheckItem_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getTemplateUsePeriod() {
        return new MultiLangEnumBridge("检查预算模板是否使用了“财年变量“", "EbUpgradeCheckItem_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDataCollection() {
        return new MultiLangEnumBridge("检查对应的费用预算体系是否有设置数据采集的采集执行方案", "EbUpgradeCheckItem_3", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUnCommitReport() {
        return new MultiLangEnumBridge("检查是否存在未提交的费用预算表实例", "EbUpgradeCheckItem_4", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getBizRule() {
        return new MultiLangEnumBridge("检查是否使用了费用预算业务规则", "EbUpgradeCheckItem_5", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAuditReport() {
        return new MultiLangEnumBridge("检查是否存在审核工作流中的费用预算报表实例", "EbUpgradeCheckItem_6", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getAdjustBill() {
        return new MultiLangEnumBridge("检查是否存在审核中的调整调剂单", "EbUpgradeCheckItem_7", "epm-eb-formplugin");
    }
}
