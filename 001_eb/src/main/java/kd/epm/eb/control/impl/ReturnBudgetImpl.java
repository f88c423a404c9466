/*
 * Returns the budget held by one business document. It collects the non-zero model ids recorded
 * against the document's biz id across its control-record tables, then refuses with an error if
 * another document already offsets this one. Otherwise it hands the models, tables and business
 * model id to ReturnCalc and calls lock with it. Progress goes into one LogStats, which is logged
 * on every normal exit, including the early return.
 */
package kd.epm.eb.control.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ReturnCalc;
import kd.epm.eb.control.utils.BgControlUtils;

public class ReturnBudgetImpl extends AbstractControlImpl {

    private final static Log log = LogFactory.getLog(ReturnBudgetImpl.class);

    public ReturnBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    public void returnBudget() throws KDBizException {
        LogStats stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-returnBudget.");
        stats.addInfo(getParameter().getEntityNumber());
        stats.addInfo(getParameter().getBizId());
        ReturnCalc returnCalc = ReturnCalc.getInterface();
        returnCalc.setParameter(getParameter());

        // 提取所有关联的模型ID
        Set<Long> modelIds = new HashSet<>();
        Long modelId = null;
        Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
        // With no control-record table found, the default table is queried, so the loop and the
        // offset check always see at least one table.
        if (tables.isEmpty()) {
            tables.add("t_eb_bgcontrolrecord");
        }
        String sql = null;
        for (String table : tables) {
            sql = "select fid, fmodelid from " + table + " where fbizid = ?";
            try (DataSet rst = DB.queryDataSet("queryBgRecord", BgBaseConstant.epm, sql, new Object[]{getParameter().getBizId()})) {
                if (rst != null) {
                    Row row = null;
                    while (rst.hasNext()) {
                        row = rst.next();
                        modelId = row.getLong("fmodelid");
                        // Rows without a model, or with model 0, are skipped, so they never join
                        // modelIds.
                        if (modelId == null || modelId == 0) {
                            continue;
                        }
                        modelIds.add(modelId);
                    }
                }
            }
        }

        // The offset check runs after the scan and before any lock, and it runs even when no model
        // id was found.
        if (hasOffset(tables)) {
            throw new KDBizException(ResManager.loadKDString("下游单据已经有对当前单据的冲减记录，不能再进行删除预算的操作。", "ReturnBudgetImpl_0", "epm-eb-business"));
        }
        if (!modelIds.isEmpty()) {
            Long busModelId = 0L;
            // Only the first model id decides whether a business model applies, and only the first
            // table name is looked at.
            if (CommonUtils.hasBusinessModel(IDUtils.toLong(modelIds.toArray()[0]))) {
                String crTable = tables.toArray()[0].toString();
                // When a business model applies but the records sit in the default table, nothing
                // is returned; the method just logs and ends.
                if ("t_eb_bgcontrolrecord".equals(crTable)) {
                    stats.addInfo("end-returnBudget.");
                    log.info(stats.toString());
                    return;
                }
                // The business model id is the table-name suffix, e.g. "t_eb_cr123" gives 123; a
                // non-numeric suffix makes Long.valueOf throw NumberFormatException.
                busModelId = Long.valueOf(crTable.substring("t_eb_cr".length()));
            }

            stats.addInfo("modelIds size = " + modelIds.size());
            returnCalc.setModelIds(modelIds);
            returnCalc.setBusModelId(busModelId);
            returnCalc.setCrTables(tables);
            returnCalc.setStats(stats);
            // 进行加锁
            if (!modelIds.isEmpty())
                lock(returnCalc);
        }
        stats.addInfo("end-returnBudget.");
        log.info(stats.toString());
    }

    /**
     * 判断业务是否已经有冲减记录
     */
    protected boolean hasOffset(Set<String> tables) {
        if (tables == null || tables.isEmpty()) {
            return false;
        }
        String sql = null;
        for (String table : tables) {
            // 只要有一条就不允许删除预算
            sql = "select top 1 fid from " + table + " where fbizid <> ? and frefbizid = ?";
            // The biz id fills both placeholders, so this document's own rows are excluded and
            // only rows of other documents that reference it count.
            try (DataSet ds = DB.queryDataSet("checkOffset", BgBaseConstant.epm, sql, new Object[]{getParameter().getBizId(), getParameter().getBizId()})) {
                if (ds != null && ds.hasNext()) {
                    return true;
                }
            } catch (Exception ex) {
                // Any query failure is logged and rethrown as a KDBizException carrying the
                // original message.
                log.error("returnBudget-checkOffset error.", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return false;
    }

}
