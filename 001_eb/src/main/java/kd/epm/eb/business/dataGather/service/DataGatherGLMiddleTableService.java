/*
 * Converts GL balance rows into middle-table rows and stores them. assemblyData turns one period's
 * balance maps into DataGatherMiddleTable rows, each with a signed value and a list of
 * single-member ranges (organization, account and each accounting dimension) that the dimension
 * mapper later searches. saveDataToMiddleTable writes one header row per call and then the entry
 * rows in batches. deleteDataFromMiddleTable removes the rows in both tables for the given execute
 * schemes. All statements use the epm database route.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 数据采集中间表：总账余额行组装成中间表行，写入 t_eb_datagatherdata（每批一行，按执行方案）与
 * t_eb_datagatherdataentry（每条余额一行：维度组合 febdim、金额 fvalue、是否映射成功 fissuc），以及按执行方案清理。
 */
public class DataGatherGLMiddleTableService {
    private static final Log log = LogFactory.getLog(DataGatherGLMiddleTableService.class);
    private static final DBRoute EPM = DBRoute.of("epm");

    private static class InnerClass {
        private static DataGatherGLMiddleTableService instance = new DataGatherGLMiddleTableService();
    }

    public static DataGatherGLMiddleTableService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLMiddleTableService() {
    }

    /**
     * 删除执行方案在中间表的残留数据。
     */
    public void deleteDataFromMiddleTable(List<Long> excuteSchemeIds) {
        if (excuteSchemeIds == null || excuteSchemeIds.isEmpty()) {
            return;
        }
        // For each scheme, entries are deleted before headers, because the entry delete finds its
        // rows through the header's fid.
        for (Long excuteSchemeId : excuteSchemeIds) {
            DB.update(EPM, "DELETE FROM t_eb_datagatherdataentry WHERE fid IN (SELECT fid FROM t_eb_datagatherdata WHERE fexcutescheme = ?)",
                    new Object[]{excuteSchemeId});
            DB.update(EPM, "DELETE FROM t_eb_datagatherdata WHERE fexcutescheme = ?", new Object[]{excuteSchemeId});
        }
    }

    /**
     * 保存一批中间表数据；status 为 "1" 表示映射出有效数据，"2" 表示没有。只有映射成功（isSuc 为 "1"）的行参与汇总。
     */
    public void saveDataToMiddleTable(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherMiddleTable> datas, String status) {
        // One header id per call; every entry row written below carries it as fid.
        long fid = DB.genGlobalLongId();
        // The collect scheme id is taken from the first row only. A null or empty list still
        // writes a header, with a null collect scheme.
        Long collectSchemeId = datas == null || datas.isEmpty() ? null : datas.get(0).getCollectschemeId();
        DB.update(EPM, "INSERT INTO t_eb_datagatherdata (fid, fmodel, fexcutescheme, fcollectscheme, fstatus, fcreatetime) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{fid, excuteSchemeInfo.getModelID(), excuteSchemeInfo.getID(), collectSchemeId, status,
                        new Timestamp(System.currentTimeMillis())});
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // The batch size comes from the execute scheme's call parameters when present; zero or a
        // negative value falls back to DataGatherCommon.sqlBatch.
        int batch = excuteSchemeInfo.getHandCallParam() == null ? DataGatherCommon.sqlBatch : excuteSchemeInfo.getHandCallParam().getSqlBatch();
        if (batch <= 0) {
            batch = DataGatherCommon.sqlBatch;
        }
        String sql = "INSERT INTO t_eb_datagatherdataentry (fid, fentryid, fglorg, fglaccount, fglperiod, fdc, fdebitfor, fcreditfor, fvalue, febdim, febdiminfo, fissuc) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<Object[]> params = new ArrayList<>(Math.min(batch, datas.size()));
        for (DataGatherMiddleTable data : datas) {
            // The ordered dimension map is flattened with conform2Str; rows without a map store
            // null.
            String ebDim = data.getEbDimMap() == null ? null : DataGatherCommon.conform2Str(data.getEbDimMap());
            // Each entry gets its own generated id, and a null isSuc is stored as "0".
            params.add(new Object[]{fid, DB.genGlobalLongId(), toLong(data.getGlOrg()), toLong(data.getGlAccount()), toLong(data.getGlPeriod()),
                    data.getDc(), toDecimal(data.getDebitfor()), toDecimal(data.getCreditfor()), toDecimal(data.getValue()),
                    ebDim, data.getEbDimInfo(), data.getIsSuc() == null ? "0" : data.getIsSuc()});
            // The buffer is flushed once it reaches the batch size. Example: 250 rows with a batch
            // of 100 run executeBatch three times, with 100, 100 and 50 rows.
            if (params.size() >= batch) {
                DB.executeBatch(EPM, sql, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(EPM, sql, params);
        }
        DataGatherCommon.doLogWithTime(0L, "saveDataToMiddleTable: " + datas.size(), log);
    }

    /**
     * 把一个期间、一批核算组织的总账余额行组装成中间表行。余额行的键：org（核算组织ID）、account（科目ID）、
     * debitfor / creditfor（借方、贷方金额）、assgrp（核算维度标识 -> {id, number, name, formid}）。
     * 只取科目表明细科目的行；金额按科目方向取：借方科目（dc 为 1）借减贷，贷方科目贷减借。
     */
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
            List<Map<String, Object>> gldatas, Map<Long, String> tableAccounts, BalanceQueryParam queryParam, DataGatherHandCallParam param) {
        if (gldatas == null || gldatas.isEmpty()) {
            return new ArrayList<>(0);
        }
        DataGatherGL glGather = collectSchemeInfo.getGlGather();
        // The scheme's GL organizations are indexed by id so each balance row can get the org
        // number and name; an org that is not listed leaves both null.
        Map<Long, DataGatherGLMember> orgs = new HashMap<>(DataGatherCommon.initSize);
        if (glGather.getGlOrgs() != null) {
            for (DataGatherGLMember org : glGather.getGlOrgs()) {
                orgs.put(org.getId(), org);
            }
        }
        List<DataGatherMiddleTable> returns = new ArrayList<>(gldatas.size());
        for (Map<String, Object> gldata : gldatas) {
            Long accountId = toLong(gldata.get("account"));
            // Balance rows whose account is missing from tableAccounts are dropped, so only
            // accounts listed there produce rows.
            String accountInfo = accountId == null || tableAccounts == null ? null : tableAccounts.get(accountId);
            if (accountInfo == null) {
                continue;
            }
            // Each tableAccounts value is split on "!": the part before it is the account number,
            // and the part after it, if any, is the direction. Example: "1001!1" gives number
            // "1001" and dc "1".
            String[] numberDc = accountInfo.split("!");
            Long orgId = toLong(gldata.get("org"));
            DataGatherGLMember org = orgs.get(orgId);

            DataGatherMiddleTable row = new DataGatherMiddleTable();
            row.setModel(excuteSchemeInfo.getModelID());
            row.setExcuteschemeId(excuteSchemeInfo.getID());
            row.setExcuteschemeNumber(excuteSchemeInfo.getNumber());
            row.setExcuteschemeName(excuteSchemeInfo.getName());
            row.setCollectschemeId(collectSchemeInfo.getID());
            row.setCollectschemeNumber(collectSchemeInfo.getNumber());
            row.setCollectschemeName(collectSchemeInfo.getName());
            row.setGlPeriod(queryParam.getPeriodId());
            if (glGather.getEbGLYearPeriodMap() != null) {
                row.setGlPeriodNumber(glGather.getEbGLYearPeriodMap().get(queryParam.getPeriodId()));
            }
            row.setGlOrg(orgId);
            row.setGlOrgNumber(org == null ? null : org.getNumber());
            row.setGlOrgName(org == null ? null : org.getName());
            row.setGlAccount(accountId);
            row.setGlAccountNumber(numberDc[0]);
            row.setDc(numberDc.length > 1 ? numberDc[1] : null);
            BigDecimal debit = toDecimal(gldata.get("debitfor"));
            BigDecimal credit = toDecimal(gldata.get("creditfor"));
            row.setDebitfor(debit);
            row.setCreditfor(credit);
            // A dc of "-1" gives credit minus debit; any other dc, including null, gives debit
            // minus credit. Example: debit 300 and credit 100 give -200 with dc "-1" and 200 with
            // dc "1". Missing amounts count as zero through toDecimal.
            row.setValue("-1".equals(row.getDc()) ? credit.subtract(debit) : debit.subtract(credit));
            row.setAssZuHeID(gldata.get("assgrpid"));

            // Each range holds one leaf member. The organization and account ranges have no
            // flexfield, and the account range carries no name.
            List<DataGatherGLTypeRange> rowMembers = new ArrayList<>(4);
            rowMembers.add(typeRange(DataGatherCommon.CON_FORM_GLORG, null, orgId, row.getGlOrgNumber(), row.getGlOrgName()));
            rowMembers.add(typeRange("bd_accountview", null, accountId, numberDc[0], null));
            Object assgrp = gldata.get("assgrp");
            // Only map-valued dimension entries are added. The map key becomes the flexfield, and
            // a missing formid, number or name stays null.
            if (assgrp instanceof Map) {
                for (Map.Entry<?, ?> ass : ((Map<?, ?>) assgrp).entrySet()) {
                    if (!(ass.getValue() instanceof Map)) {
                        continue;
                    }
                    Map<?, ?> value = (Map<?, ?>) ass.getValue();
                    rowMembers.add(typeRange(value.get("formid") == null ? null : value.get("formid").toString(), String.valueOf(ass.getKey()),
                            toLong(value.get("id")), value.get("number") == null ? null : value.get("number").toString(),
                            value.get("name") == null ? null : value.get("name").toString()));
                }
            }
            row.setGlRowMembers(rowMembers);
            returns.add(row);
        }
        return returns;
    }

    /**
     * Builds a range with exactly one leaf member, held in a mutable list.
     */
    private DataGatherGLTypeRange typeRange(String formId, String flexField, Long id, String number, String name) {
        DataGatherGLMember member = new DataGatherGLMember();
        member.setId(id);
        member.setNumber(number);
        member.setName(name);
        member.setLeaf(true);
        DataGatherGLTypeRange range = new DataGatherGLTypeRange();
        range.setTypeFormId(formId);
        range.setFlexField(flexField);
        range.setSubMembers(new ArrayList<>(Collections.singletonList(member)));
        return range;
    }

    /**
     * Numbers are truncated to long and blank text gives null; non-numeric text makes Long.valueOf
     * throw NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * Null or blank gives zero, so the subtraction in assemblyData never sees null. Values that
     * are not BigDecimal go through toString, and invalid text throws NumberFormatException.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
