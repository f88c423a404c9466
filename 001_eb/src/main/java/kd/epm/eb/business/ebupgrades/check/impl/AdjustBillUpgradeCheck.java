/*
 * Upgrade check that reports, per model, whether adjustment bills in a submitted or auditing state
 * exist. It reads the model and status of every bill for the given models in one SQL query and
 * groups the distinct statuses by model. Each model then gets one result: a blocking one (ignore
 * flag null) when its statuses include the SUBMIT or AUDITING short number, otherwise a passing
 * one (ignore flag FALSE).
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;

/**
 * 检查模型下，是否有提交、审核状态的调整单
 */
public class AdjustBillUpgradeCheck implements EbUpgradeCheck {
    private static final String T_EB_ADJUST_BILL = "t_eb_adjustbill";

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck rejects the list, the method returns null rather than an empty list.
        if(beforeCheck(modelList)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fmodel, fbillstatus from ")
                    .append(T_EB_ADJUST_BILL)
                    .append(" where ");
            // One IN clause over all model ids keeps this to a single round trip, however many
            // models are checked.
            sql.appendIn("fmodel", modelList.toArray());

            // Holds model id → set of distinct bill statuses. The set drops duplicates, so many
            // bills in the same state count once.
            Map<Long, Set<String>> modelBillMap=new HashMap<>(modelList.size());

            // Try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, sql)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    Long modelId = row.getLong("fmodel");
                    String billStatus = row.getString("fbillstatus");
                    if (modelBillMap.containsKey(modelId)) {
                        Set<String> statusSet = modelBillMap.get(modelId);
                        statusSet.add(billStatus);
                    } else {
                        Set<String> statusSet = new HashSet<>(16);
                        statusSet.add(billStatus);
                        modelBillMap.put(modelId, statusSet);
                    }
                }
            }

            // The passing texts are loaded once and shared by every model that has no blocking
            // bills.
            String checkResult=ResManager.loadKDString("不存在审核中的费用预算调整调剂单","AdjustBillUpgradeCheck_1","epm-eb-formplugin",new Object[0]);
            String upgradeSuggest =ResManager.loadKDString("可直接升级","AdjustBillUpgradeCheck_2","epm-eb-formplugin",new Object[0]);
            List<EbUpgradeCheckResultPojo> checkResultPojos=new ArrayList<>(modelList.size());

            // 不存在调整单时，为每个模型生成检查结果
            if(modelBillMap.isEmpty()){
                for(Long modelId:modelList){
                    EbUpgradeCheckResultPojo ebUpgradeCheckResultPojo =
                            new EbUpgradeCheckResultPojo(checkResult,modelId,upgradeSuggest, EbUpgradeCheckItem.ADJUSTBILL,Boolean.FALSE);
                    checkResultPojos.add(ebUpgradeCheckResultPojo);
                }
            }else{
                // When some bills exist, models that have bills are checked by status; models in
                // modelList with no bills get the passing result.
                for(Map.Entry<Long, Set<String>> entry:modelBillMap.entrySet()){
                    Long modelId = entry.getKey();
                    Set<String> statusList = entry.getValue();
                    Boolean ignore=Boolean.FALSE;
                    String modelCheckResult = checkResult;
                    String modelUpgradeSuggest = upgradeSuggest;

                    // Either status alone is enough to block. A model whose bills are all in other
                    // states keeps the passing texts but still comes from this loop.
                    if(statusList.contains(AdjustBillStateEnum.SUBMIT.getShortNumber())|| statusList.contains(AdjustBillStateEnum.AUDITING.getShortNumber())){
                        // 已提交，审核中的
                        modelCheckResult=ResManager.loadKDString("存在审核中的费用预算调整调剂单","AdjustBillUpgradeCheck_3","epm-eb-formplugin",new Object[0]);
                        modelUpgradeSuggest=ResManager.loadKDString("请先处理流程中的调整调剂单审核，再进行升级","AdjustBillUpgradeCheck_4","epm-eb-formplugin",new Object[0]);
                        ignore=null;
                    }

                    EbUpgradeCheckResultPojo ebUpgradeCheckResultPojo=
                            new EbUpgradeCheckResultPojo(modelCheckResult, modelId, modelUpgradeSuggest, EbUpgradeCheckItem.ADJUSTBILL,ignore);
                    checkResultPojos.add(ebUpgradeCheckResultPojo);
                }
                // Results for models that have bills come first, in HashMap order, followed by the
                // models with no bills in modelList order. For example, with modelList [1,2] and
                // bills only for model 1 with the SUBMIT status, the output is [blocking 1,
                // passing 2]. A model id listed twice with no bills gets two results.
                for(Long modelId:modelList){
                    if(!modelBillMap.containsKey(modelId)){
                        checkResultPojos.add(new EbUpgradeCheckResultPojo(checkResult,modelId,upgradeSuggest, EbUpgradeCheckItem.ADJUSTBILL,Boolean.FALSE));
                    }
                }
            }
            return checkResultPojos;
        }
        return null;
    }
}
