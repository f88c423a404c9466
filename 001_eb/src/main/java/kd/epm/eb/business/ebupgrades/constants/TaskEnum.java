/*
 * Registers the upgrade task classes in a fixed declaration order and assigns each one to a
 * TaskGroupEnum group. Three tasks share BASEDATA and two share FUNCPERM, while every other group
 * has exactly one task. Only class objects are stored, so whatever runs a task has to instantiate
 * it first. The order of values() is the only sequencing this enum expresses.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.AdjustBillUpgradeTask;
import kd.epm.eb.business.ebupgrades.tasks.DataLockUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DefaultBaseDataUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimDataShareUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimensionUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.FunPermUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.MembPermUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.ModelUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.OlapDataUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.RolePermUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.control.ControlUpgradesTask;

public enum TaskEnum {
    /**
     * 模型升级类
     */
    MODELUP(ModelUpgradesTask.class, TaskGroupEnum.BASEDATA),
    /**
     * 维度升级类
     */
    DIMENSIONUP(DimensionUpgradesTask.class, TaskGroupEnum.BASEDATA),
    /**
     * 基础数据升级类
     */
    DEFAULTBASEDATAUP(DefaultBaseDataUpgradesTask.class, TaskGroupEnum.BASEDATA),
    /**
     * 数据锁定结构升级
     */
    DATALOCKUP(DataLockUpgradesTask.class, TaskGroupEnum.DATALOCK),
    /**
     * 维度数据共享结构升级
     */
    DIMDATASHAREUP(DimDataShareUpgradesTask.class, TaskGroupEnum.DIMDATASHARE),
    /**
     * 多维数据升级
     */
    OLAPDATAUP(OlapDataUpgradesTask.class, TaskGroupEnum.OLAPDATA),
    /**
     * 成员权限升级
     */
    MEMBPERMUP(MembPermUpgradesTask.class, TaskGroupEnum.MEMBERPERM),
    /**
     * 功能权限升级(用户维度)
     */
    USERPERMUP(FunPermUpgradesTask.class, TaskGroupEnum.FUNCPERM),
    /**
     * 功能权限升级(角色维度)
     */
    ROLEPERMUP(RolePermUpgradesTask.class, TaskGroupEnum.FUNCPERM),
    /**
     * 调整调剂单升级
     */
    ADJUSTBILLUP(AdjustBillUpgradeTask.class, TaskGroupEnum.ADJUSTBILL),
    /**
     * 控制策略升级
     */
    CONTROL(ControlUpgradesTask.class, TaskGroupEnum.CONTROL);

    /**
     * The field is typed Class<AbstractUpgradesTask>, but a subclass literal such as
     * ModelUpgradesTask.class is not that type. The raw Class constructor parameter is what lets
     * the subclasses be stored here through an unchecked assignment. getTaskClass hands the value
     * back as a raw Class as well.
     */
    private Class<AbstractUpgradesTask> taskClass;
    private TaskGroupEnum group;

    TaskEnum(Class taskClass, TaskGroupEnum group){
        this.taskClass = taskClass;
        this.group = group;
    }

    public TaskGroupEnum getGroup() {
        return group;
    }

    public Class getTaskClass() {
        return taskClass;
    }
}
