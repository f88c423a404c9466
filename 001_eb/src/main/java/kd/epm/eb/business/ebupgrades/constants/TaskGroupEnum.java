/*
 * Names the groups that TaskEnum assigns upgrade tasks to. Each group carries a
 * MultiLangEnumBridge with its Chinese label, a resource key and the epm-eb-formplugin project.
 * The resource key suffixes do not follow declaration order: BASEDATA uses _3, while OLAPDATA uses
 * _1.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TaskGroupEnum {
    /**
     * 基础数据分组
     */
    BASEDATA(new MultiLangEnumBridge("基础数据", "TaskGroupEnum_3", "epm-eb-formplugin")),
    /**
     * 数据锁定分组
     */
    DATALOCK(new MultiLangEnumBridge("数据锁定", "TaskGroupEnum_5", "epm-eb-formplugin")),
    /**
     * 维度数据共享分组
     */
    DIMDATASHARE(new MultiLangEnumBridge("维度数据共享", "TaskGroupEnum_6", "epm-eb-formplugin")),
    /**
     * 多维数据分组
     */
    OLAPDATA(new MultiLangEnumBridge("多维数据", "TaskGroupEnum_1", "epm-eb-formplugin")),
    /**
     * 成员权限分组
     */
    MEMBERPERM(new MultiLangEnumBridge("成员权限", "TaskGroupEnum_2", "epm-eb-formplugin")),
    /**
     * 功能权限分组
     */
    FUNCPERM(new MultiLangEnumBridge("功能权限", "TaskGroupEnum_4", "epm-eb-formplugin")),
    /**
     * 调整调剂分组
     */
    ADJUSTBILL(new MultiLangEnumBridge("调整调剂", "TaskGroupEnum_7", "epm-eb-formplugin")),
    /**
     * 预算控制分组
     */
    CONTROL(new MultiLangEnumBridge("预算控制", "TaskGroupEnum_8", "epm-eb-formplugin"));

    private MultiLangEnumBridge name;

    TaskGroupEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    /**
     * Reads the label through getDescription, which is a different bridge method from the
     * loadKDString call that EbUpgradeCheckItem uses.
     */
    public String getName() {
        return this.name.getDescription();
    }
}
