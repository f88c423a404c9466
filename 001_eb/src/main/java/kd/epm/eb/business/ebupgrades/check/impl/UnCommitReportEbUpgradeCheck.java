/*
 * For each model, tests whether an eb_reportentity record exists whose reportstatus is UNWEAVE or
 * WEAVING, and builds one pojo tagged UNCOMMITREPORT. The status filter is built once before the
 * loop. A single QFBuilder is cleared and refilled with that filter plus the model filter on each
 * iteration. Null is returned if beforeCheck rejects the list.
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
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 没有未提交的费用预算表实例
 */
public class UnCommitReportEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck( List<Long> modelList ){
        if (beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> pojos = new ArrayList(modelList.size());
            QFBuilder qfBuilder = new QFBuilder();
            List<String> statusEnumList = new ArrayList<>(2);
            statusEnumList.add(ReportStatusEnum.UNWEAVE.status());
            statusEnumList.add(ReportStatusEnum.WEAVING.status());
            // Built once outside the loop, since the status set does not depend on the model and
            // can be reused for every query.
            QFilter status = new QFilter("reportstatus", "in",statusEnumList);
            for (Long modelId : modelList) {
                String result = ResManager.loadKDString("不存在未提交的费用预算表实例", "UnCommitReportEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "UnCommitReportEbUpgradeCheck_2", "epm-eb-formplugin");
                Boolean ignoreOption = false;
                // Clearing is required because the builder is shared across iterations; without
                // it, model filters from earlier models would stay in the builder and reach the
                // query together with the current one.
                qfBuilder.clear();
                qfBuilder.add(status);
                QFilter qFilter = new QFilter("model","=",modelId);
                qfBuilder.add(qFilter);
                boolean exists = QueryServiceHelper.exists("eb_reportentity",qfBuilder.toArray());
                if (exists){
                    result = ResManager.loadKDString("存在未提交的费用预算表实例", "UnCommitReportEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("建议检查已编制的预算表的提交情况，提交审批完成后再升级，也可略过，仅升级多维数据", "UnCommitReportEbUpgradeCheck_4", "epm-eb-formplugin");
                    // The flag is set to true in the same case where the suggestion text offers
                    // skipping this item and upgrading only the multidimensional data.
                    ignoreOption =true;
                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.UNCOMMITREPORT, ignoreOption);
                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
