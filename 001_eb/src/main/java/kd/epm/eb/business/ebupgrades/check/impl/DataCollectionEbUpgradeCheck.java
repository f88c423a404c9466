/*
 * For each model id, checks whether any eb_collectionexecute record references that model and
 * builds one result pojo tagged DATACOLLECTION. A model without such a record gets the pass
 * message and a false flag. A model with one gets the blocking message and a true flag. If
 * beforeCheck, inherited from EbUpgradeCheck, rejects the list, null is returned instead of a
 * list.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

public class DataCollectionEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck( List<Long> modelList ){
        if (beforeCheck(modelList)) {
            // Sized to the model count because exactly one pojo is added per model, in input
            // order; a duplicate id therefore yields a duplicate pojo.
            List<EbUpgradeCheckResultPojo> pojos = new ArrayList(modelList.size());
            for (Long modelId : modelList) {
                boolean ignoreOption = false;
                String result = ResManager.loadKDString("未设置采集执行方案", "DataCollectionEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "DataCollectionEbUpgradeCheck_2", "epm-eb-formplugin");
                // One existence query runs per model, filtering only on the model field, so any
                // record for the model is enough to switch to the blocking messages.
                boolean exists = QueryServiceHelper.exists("eb_collectionexecute",new QFilter("model","=",modelId).toArray());
                if (exists){
                    result = ResManager.loadKDString("费用预算体系使用了采集执行方案", "DataCollectionEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("暂不支持升级，请等升级程序完善后再升级", "DataCollectionEbUpgradeCheck_4", "epm-eb-formplugin");
                    ignoreOption =true;
                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.DATACOLLECTION,
                        ignoreOption);
                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
