/*
 * Upgrade check that reports, per model, whether any budget template has whole-sheet read-only
 * set. It reuses one filter builder across models to test for such a template. A match only
 * changes the texts and does not block the model.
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
import kd.epm.eb.common.utils.QFBuilder;

public class BudgetTemplateEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if(beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> checkResultPojos=new ArrayList<>(modelList.size());

            // 两个筛选条件：整表只读为是，以及所属模型
            QFilter isOnlyReadQf=new QFilter("isonlyread","=","1");
            // The builder is shared by every pass of the loop, so it must be cleared at the start
            // of each pass.
            QFBuilder qfBuilder=new QFBuilder();
            for(Long modelId:modelList){
                String result= ResManager.loadKDString("不存在整表只读为是的预算模板","BudgetTemplateEbUpgradeCheck_1","epm-eb-formplugin",new Object[0]);
                String suggest=ResManager.loadKDString("可直接升级","BudgetTemplateEbUpgradeCheck_2","epm-eb-formplugin",new Object[0]);

                // Without clear, the filters of earlier models would stay in the builder. For
                // example, the second model's query would then require model = 1 and model = 2 at
                // once, and would never match.
                qfBuilder.clear();
                qfBuilder.add(isOnlyReadQf);
                QFilter qFilter=new QFilter("model","=",modelId);
                qfBuilder.add(qFilter);
                // The read-only flag is compared with the string "1" and is combined with the
                // model filter into one existence query.
                boolean exists = QueryServiceHelper.exists("eb_templateentity_bg", qfBuilder.toArray());
                if(exists){
                    result=ResManager.loadKDString("存在整表只读为是的预算模板","BudgetTemplateEbUpgradeCheck_3","epm-eb-formplugin",new Object[0]);
                    suggest=ResManager.loadKDString("升级后模板不区分编制和查询，整表只读也同时取消","BudgetTemplateEbUpgradeCheck_4","epm-eb-formplugin",new Object[0]);
                }

                // The four-argument constructor sets no ignore flag, so this item only informs and
                // never blocks.
                EbUpgradeCheckResultPojo pojo= new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BUDGETTEMPLATE);
                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
