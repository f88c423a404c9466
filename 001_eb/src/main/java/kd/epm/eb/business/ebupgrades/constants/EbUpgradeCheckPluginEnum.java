/*
 * Binds each check item to the EbUpgradeCheck that EbUpgradeCheck.getInstance returns for that
 * item. getInstance is called once per constant while this enum initialises, and the result is
 * held for the enum's lifetime and handed to every caller of getEbUpgradeCheck. The constants
 * cover the same ten items as EbUpgradeCheckItem, but here BIZRULE comes before ADJUSTBILL.
 * Iterating values() over the two enums therefore gives different orders.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;

/**
 * 检测升级 枚举
 */
public enum EbUpgradeCheckPluginEnum {

    /**
     * 检查预置期间
     */
    BUDGETPERIOD(EbUpgradeCheckItem.BUDGETPERIOD, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.BUDGETPERIOD)),
    /**
     * 检查往来组织维度
     */
    INTERNALCOMPANY(EbUpgradeCheckItem.INTERNALCOMPANY, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.INTERNALCOMPANY)),
    /**
     * 检查变动维度
     */
    CHANGETYPE(EbUpgradeCheckItem.CHANGETYPE, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.CHANGETYPE)),
    /**
     * 检查编制用途
     */
    BUDGETTEMPLATE(EbUpgradeCheckItem.BUDGETTEMPLATE, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.BUDGETTEMPLATE)),
    /**
     * 检查预算模板是否使用财年变量
     */
    TEMPLATEUSEPERIOD(EbUpgradeCheckItem.TEMPLATEUSEPERIOD, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.TEMPLATEUSEPERIOD)),
    /**
     * 检查预算体系数据采集方案
     */
    DATACOLLECTION(EbUpgradeCheckItem.DATACOLLECTION, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.DATACOLLECTION)),
    /**
     * 检查预算体系中的未提报表单实例
     */
    UNCOMMITREPORT(EbUpgradeCheckItem.UNCOMMITREPORT, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.UNCOMMITREPORT)),
    /**
     * 检查预算流程数据的审核工作流中的报表实例
     */
    AUDITREPORT(EbUpgradeCheckItem.AUDITREPORT, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.AUDITREPORT)),
    /**
     * 检查费用预算业务规则
     */
    BIZRULE(EbUpgradeCheckItem.BIZRULE, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.BIZRULE)),
    /**
     * 检查审核中的调整调剂单
     */
    ADJUSTBILL(EbUpgradeCheckItem.ADJUSTBILL, EbUpgradeCheck.getInstance(EbUpgradeCheckItem.ADJUSTBILL));

    private EbUpgradeCheckItem ebUpgradeCheckItem;

    /**
     * This is filled in the constant initialiser, so an exception from getInstance surfaces as
     * ExceptionInInitializerError and leaves the whole enum unusable.
     */
    private EbUpgradeCheck ebUpgradeCheck;

    EbUpgradeCheckPluginEnum(EbUpgradeCheckItem ebUpgradeCheckItem,  EbUpgradeCheck ebUpgradeCheck){
        this.ebUpgradeCheckItem = ebUpgradeCheckItem;
        this.ebUpgradeCheck = ebUpgradeCheck;
    }

    public EbUpgradeCheckItem getEbUpgradeCheckItem() {
        return ebUpgradeCheckItem;
    }

    public EbUpgradeCheck getEbUpgradeCheck() {
        return ebUpgradeCheck;
    }
}
