/*
 * Upgrade check that reports, per model, whether any approve-bill records in status "B" or "C"
 * exist. Each model is queried on its own, and the first matching status turns that model's result
 * into a blocking one with a null ignore flag.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 检查模型下，是否存在审核状态的费用预算报表实例
 */
public class AuditReportEbUpgradeCheck implements EbUpgradeCheck  {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck fails the method returns null. Otherwise the results follow modelList
        // order, one per entry.
        if(beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> checkResultPojos=new ArrayList<>(modelList.size());
            // The set is built once outside the loop, and only these two status codes count as
            // blocking.
            Set<String> statusSet = new HashSet<>(2);
            statusSet.add("B");
            statusSet.add("C");

            for(Long modelId:modelList){
                Boolean ignoreOption=Boolean.FALSE;
                String result= ResManager.loadKDString("不存在审核中的费用预算报表实例","AuditReportEbUpgradeCheck_1","epm-eb-formplugin",new Object[0]);
                String suggest=ResManager.loadKDString("可直接升级","AuditReportEbUpgradeCheck_2","epm-eb-formplugin",new Object[0]);
                // This runs one query per model, reading only billstatus, so the cost grows with
                // the number of models.
                DynamicObjectCollection query = QueryServiceHelper
                        .query("eb_approvebill_bg", "billstatus", new QFilter("modelid", "=", modelId).toArray());
                if (CollectionUtils.isNotEmpty(query)) {
                    for (DynamicObject dynamicObject : query) {
                        String billStatus = dynamicObject.getString("billstatus");
                        // The loop stops at the first blocking status because further rows cannot
                        // change the result.
                        if (statusSet.contains(billStatus)) {
                            result= ResManager.loadKDString("存在审核中的费用预算报表实例","AuditReportEbUpgradeCheck_3","epm-eb-formplugin",new Object[0]);
                            suggest=ResManager.loadKDString("请先完成费用预算报表的审核，再进行升级","AuditReportEbUpgradeCheck_4","epm-eb-formplugin",new Object[0]);
                            ignoreOption=null;
                            break;
                        }
                    }
                }

                // ignoreOption is FALSE for a passing model and null for a blocking one.
                EbUpgradeCheckResultPojo pojo=new EbUpgradeCheckResultPojo(result, modelId,suggest, EbUpgradeCheckItem.AUDITREPORT,ignoreOption);
                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
