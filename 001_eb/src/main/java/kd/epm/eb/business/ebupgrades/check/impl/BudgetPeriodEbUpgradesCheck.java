/*
 * Upgrade check that reports, per model, whether the detail period is month. All models are loaded
 * in one query. Models not detailed to month get a notice that the upgrade switches them to month,
 * but they are not blocked.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

public class BudgetPeriodEbUpgradesCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck fails the method returns null rather than an empty list.
        if(!beforeCheck(modelList)){
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos =new ArrayList<>(16);

        // 加载模型
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id, isdetailtomonth",
                new QFilter[]{
                        new QFilter("id", "in", modelList)
                });
        // The loop runs over the rows returned, not over modelList. An id with no epm_model row
        // gets no result, and the order follows the query.
        for (DynamicObject model:models ){
            long modelId=model.getLong("id");
            boolean isDetailToMonth=model.getBoolean("isdetailtomonth");

            String checkResult=ResManager.loadKDString("明细期间到月","BudgetPeriodEbUpgradesCheck_0","epm-eb-formplugin",new Object[0]);
            String upgradeSuggest=ResManager.loadKDString("可直接升级","BudgetPeriodEbUpgradesCheck_1","epm-eb-formplugin",new Object[0]);
            // Both branches pass, and only the texts differ, so the four-argument constructor
            // without an ignore flag is used below.
            if(!isDetailToMonth){
                checkResult=ResManager.loadKDString("明细期间到季度、半年","BudgetPeriodEbUpgradesCheck_2","epm-eb-formplugin",new Object[0]);
                upgradeSuggest=ResManager.loadKDString("升级后会自动切换到明细期间为月","BudgetPeriodEbUpgradesCheck_3","epm-eb-formplugin",new Object[0]);
            }

            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult,modelId,upgradeSuggest,EbUpgradeCheckItem.BUDGETPERIOD));
        }

        return checkResultPoJos;
    }
}
