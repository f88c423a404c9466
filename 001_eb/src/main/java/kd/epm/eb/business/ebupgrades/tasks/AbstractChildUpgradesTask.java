package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;

/**
 * 子升级任务：不单独登记在任务枚举中，由所属的升级任务（如维度升级）依次调用，
 * 共用其全局上下文和组内上下文。
 */
public abstract class AbstractChildUpgradesTask extends AbstractUpgradesTask {
}
