/*
 * Holds the localized column titles for an execution data record, loaded through ResManager when
 * an instance is created.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import kd.bos.dataentity.resource.ResManager;

public class ExecuteDataRecordHead {
    /**
     * Eighteen entries use resource keys ExecuteDataRecordHead_0 through _17 in epm-eb-formplugin.
     * They give name and code pairs for system, execution scheme, collection scheme, accounting
     * period, accounting organization and account. They also cover accounting dimension, the
     * current-period debit and credit local-currency amounts, the matched budget dimensions, the
     * execution date and the executor.
     */
    public String[] heads = new String[]{
            ResManager.loadKDString("体系.名称", "ExecuteDataRecordHead_0", "epm-eb-formplugin"),
            ResManager.loadKDString("体系.编码","ExecuteDataRecordHead_1","epm-eb-formplugin"),
            ResManager.loadKDString("执行方案.名称","ExecuteDataRecordHead_2","epm-eb-formplugin"),
            ResManager.loadKDString("执行方案.编码","ExecuteDataRecordHead_3","epm-eb-formplugin"),
            ResManager.loadKDString("采集方案.名称","ExecuteDataRecordHead_4","epm-eb-formplugin"),
            ResManager.loadKDString("采集方案.编码","ExecuteDataRecordHead_5","epm-eb-formplugin"),
            ResManager.loadKDString("会计期间.名称","ExecuteDataRecordHead_6","epm-eb-formplugin"),
            ResManager.loadKDString("会计期间.编码","ExecuteDataRecordHead_7","epm-eb-formplugin"),
            ResManager.loadKDString("核算组织","ExecuteDataRecordHead_8","epm-eb-formplugin"),
            ResManager.loadKDString("核算组织.编码","ExecuteDataRecordHead_9","epm-eb-formplugin"),
            ResManager.loadKDString("核算维度","ExecuteDataRecordHead_10","epm-eb-formplugin"),
            ResManager.loadKDString("会计科目.名称","ExecuteDataRecordHead_11","epm-eb-formplugin"),
            ResManager.loadKDString("会计科目.编码","ExecuteDataRecordHead_12","epm-eb-formplugin"),
            ResManager.loadKDString("本期发生借方本位币","ExecuteDataRecordHead_13","epm-eb-formplugin"),
            ResManager.loadKDString("本期发生贷方本位币","ExecuteDataRecordHead_14","epm-eb-formplugin"),
            ResManager.loadKDString("匹配的预算维度","ExecuteDataRecordHead_15","epm-eb-formplugin"),
            ResManager.loadKDString("执行日期","ExecuteDataRecordHead_16","epm-eb-formplugin"),
            ResManager.loadKDString("执行人","ExecuteDataRecordHead_17","epm-eb-formplugin"),
    };
}
