/*
 * Prepares and runs general-ledger balance fetching for a collect scheme. setGlGatherPeriods fills
 * the scheme's gather periods through the BGM or EB period helper. setGlGatherAccountParams
 * records each account's accounting-dimension types. getGLDatasAndAssembly builds one balance
 * query per period and hands the queries to SyncLoadDataForGlService, which returns assembled
 * middle-table rows. The query takes its accounts from the map set by setGlGatherAccountParams
 * when that map exists, otherwise from the table accounts, so running the account setup first
 * decides which accounts are queried.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 总账取数：设置归集期间（EB 或 BGM 的期间映射）、科目与多核算维度参数，并按期间、核算组织查询总账余额后组装成中间表行。
 */
public class DataGatherGLDATAQueryService {
    private static final Log log = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    private static class InnerClass {
        private static DataGatherGLDATAQueryService instance = new DataGatherGLDATAQueryService();
    }

    public static DataGatherGLDATAQueryService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLDATAQueryService() {
    }

    /**
     * 设置总账归集期间：BGM 应用按预算期间映射，其余按 EB 的年!期间映射。
     */
    public void setGlGatherPeriods(DataGatherExecuteScheme excuteScheme, DataGatherCollectScheme collectionScheme, DataGatherHandCallParam param) {
        if (collectionScheme.getGlGather() == null) {
            return;
        }
        // The execute scheme's own call parameters decide the application type, and the caller's
        // param is only a fallback. The caller's param is still what gets passed to the period
        // helper.
        DataGatherHandCallParam appParam = excuteScheme.getHandCallParam() != null ? excuteScheme.getHandCallParam() : param;
        if (DataGatherRunService.checkAppNum(appParam, ApplicationTypeEnum.BGM)) {
            DataGatherPeriodsBGM.getInstance().setGlGatherPeriods(excuteScheme, collectionScheme, param);
        } else {
            DataGatherPeriodsEB.getInstance().setGlGatherPeriods(excuteScheme, collectionScheme, param);
        }
    }

    /**
     * 设置取数科目（科目表的明细科目）及各科目的多核算维度：科目ID -> [核算维度标识(flexfield) -> 核算项目ID]。
     */
    public void setGlGatherAccountParams(DataGatherGL glGather, Set<Long> accountIds) {
        Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<>(DataGatherCommon.initSize);
        // With no accounts, an empty map is still set. getGLDatasAndAssembly then queries with an
        // empty account id array instead of falling back to the table accounts.
        if (accountIds == null || accountIds.isEmpty()) {
            glGather.setAccountAssgrp(accountAssgrp);
            return;
        }
        // Every requested account gets a list up front, so accounts without accounting dimensions
        // still appear as keys.
        for (Long accountId : accountIds) {
            accountAssgrp.put(accountId, new ArrayList<>(2));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview",
                "id, checkitementry.asstactitem.id asstypeid, checkitementry.asstactitem.flexfield flexfield",
                new QFilter[]{new QFilter("id", "in", accountIds)});
        // The query returns one row per check-item entry. Rows without a dimension id or flexfield
        // are skipped, and each remaining row adds a single-entry map. Example: an account with
        // two dimensions ends with a list of two maps.
        for (DynamicObject row : rows) {
            Object assTypeId = row.get("asstypeid");
            String flexField = row.getString("flexfield");
            if (assTypeId == null || flexField == null || flexField.isEmpty()) {
                continue;
            }
            Map<String, Long> ass = new HashMap<>(2);
            ass.put(flexField, row.getLong("asstypeid"));
            accountAssgrp.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(2)).add(ass);
        }
        glGather.setAccountAssgrp(accountAssgrp);
    }

    /**
     * 每个归集期间一个余额查询参数（核算组织、账簿类型、科目表、币别、科目），交给多线程取数并组装成中间表行。
     */
    public List<DataGatherMiddleTable> getGLDatasAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
            Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        DataGatherGL glGather = collectSchemeInfo.getGlGather();
        Collection<Long> periodIds = glGather.getPeriodIds();
        long[] orgIds = DataGatherCommon.getGlOrgIds(glGather);
        // Without periods or organizations, no query is run and an empty mutable list is returned.
        if (periodIds == null || periodIds.isEmpty() || orgIds == null || orgIds.length == 0) {
            DataGatherCommon.doLogWithTime(0L, "getGLDatasAndAssembly: no period or org", log);
            return new ArrayList<>(0);
        }
        long[] accountIds = new long[0];
        if (glGather.getAccountAssgrp() != null) {
            accountIds = glGather.getAccountAssgrp().keySet().stream().mapToLong(Long::longValue).toArray();
        } else if (tableAccounts != null) {
            accountIds = tableAccounts.keySet().stream().mapToLong(Long::longValue).toArray();
        }
        List<BalanceQueryParam> params = new ArrayList<>(periodIds.size());
        // Null period ids are skipped. Each other period gets its own parameter, and all of them
        // share the same org and account arrays. A missing book type, account table or currency
        // becomes 0.
        for (Long periodId : periodIds) {
            if (periodId == null) {
                continue;
            }
            BalanceQueryParam queryParam = new BalanceQueryParam();
            queryParam.setPeriodId(periodId);
            queryParam.setOrgIds(orgIds);
            queryParam.setBookTypeId(glGather.getBookType() == null ? 0L : glGather.getBookType());
            queryParam.setAccountTableId(glGather.getAccountTableID() == null ? 0L : glGather.getAccountTableID());
            queryParam.setCurrencyId(glGather.getCurrencyID() == null ? 0L : glGather.getCurrencyID());
            queryParam.setAccountIds(accountIds);
            params.add(queryParam);
        }
        List<DataGatherMiddleTable> datas = SyncLoadDataForGlService.getInstance()
                .doQueryGLDataAndAssembly(excuteSchemeInfo, collectSchemeInfo, params, tableAccounts, param);
        // The result is copied into a new list, so the caller gets a mutable list even when the
        // loader returns null.
        return datas == null ? new ArrayList<>(0) : new ArrayList<>(datas);
    }
}
