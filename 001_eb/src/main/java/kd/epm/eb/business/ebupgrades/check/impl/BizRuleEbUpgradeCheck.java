/*
 * Upgrade check that reports, per model, whether any business rule rows exist for it. Each model
 * gets its own existence query, and any match produces the "not supported yet" result with the
 * ignore flag set to TRUE.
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

/**
 * 检查模型下，是否有使用业务规则
 */
public class BizRuleEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck fails the method returns null. Otherwise there is one result per
        // modelList entry, in list order.
        if(beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> pojos=new ArrayList<>(modelList.size());
            for(Long modelId:modelList){
                String result= ResManager.loadKDString("未使用费用预算业务规则","BizRuleEbUpgradeCheck_1","epm-eb-formplugin",new Object[0]);
                String suggest=ResManager.loadKDString("可直接升级","BizRuleEbUpgradeCheck_2","epm-eb-formplugin",new Object[0]);
                Boolean ignoreOption=Boolean.FALSE;
                QFilter qFilter=new QFilter("model","=",modelId);
                // exists only answers whether some row matches, so the number of rules does not
                // change the outcome.
                boolean exists = QueryServiceHelper.exists("eb_bizruleentity", qFilter.toArray());
                if(exists){
                    result=ResManager.loadKDString("使用了费用预算业务规则","BizRuleEbUpgradeCheck_3","epm-eb-formplugin",new Object[0]);
                    suggest=ResManager.loadKDString("暂不支持升级，请等升级程序完善后再升级","BizRuleEbUpgradeCheck_4","epm-eb-formplugin",new Object[0]);
                    // This check uses TRUE for a model with rules. The other checks use null for
                    // their blocking case, so callers see a different flag for this one.
                    ignoreOption=Boolean.TRUE;
                }

                EbUpgradeCheckResultPojo pojo= new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BIZRULE,ignoreOption);
                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
