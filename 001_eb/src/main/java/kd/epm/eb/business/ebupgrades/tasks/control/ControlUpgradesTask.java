package kd.epm.eb.business.ebupgrades.tasks.control;

import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.tasks.ModelDefaultUpgradesTask;

/**
 * 控制策略升级：待升级模型的预算控制维度设置（按模型登记）挂到模型的默认业务模型上，
 * 升级后按业务模型取控制维度。
 */
public class ControlUpgradesTask extends ModelDefaultUpgradesTask {

    public ControlUpgradesTask() {
        // Rows of these models with an empty businessmodel take the model's default business
        // model.
        super("eb_bgmcontroldimension", "t_eb_bgmcontroldimension", "businessmodel", ModelContext::getDefaultBusModel);
    }
}
