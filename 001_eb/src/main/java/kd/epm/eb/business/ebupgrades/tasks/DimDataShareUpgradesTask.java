/*
 * Supplies the dimension-data-share entity, its physical table, the dataset field and the model's
 * default-dataset getter to the base task, which backs up, fills and restores the rows.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.context.ModelContext;

/**
 * 维度数据共享结构升级：待升级模型的维度数据共享记录（按模型登记）挂到模型的默认数据集上，
 * 升级后按数据集共享维度数据。
 */
public class DimDataShareUpgradesTask extends ModelDefaultUpgradesTask {

    public DimDataShareUpgradesTask() {
        super("eb_sharedimensiondata", "t_eb_sharedimensiondata", "dataset", ModelContext::getDefaultDataset);
    }
}
