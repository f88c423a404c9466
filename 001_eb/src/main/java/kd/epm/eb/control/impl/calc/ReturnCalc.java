/*
 * Reverses the budget control records of one business document and works out which organisations
 * to lock while doing so. lockDo loads the records for the parameter's biz id across the
 * configured model ids and business model, negates every amount, then saves the negated records
 * and calls the delete for the entity number, biz id and CR tables in one transaction. getLockKeys
 * collects the org unit ids named in the CR tables for that document and filters them through a
 * cached lock mapping. It also stores the mapping time in lockTimestamp. The setters hold the
 * state these methods read, so model ids, CR tables and stats must be set before lockDo or
 * getLockKeys runs.
 */
package kd.epm.eb.control.impl.calc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;

public class ReturnCalc extends ControlLock {

    /**
     * Each call builds a fresh instance, so no model ids, tables or stats are shared between
     * callers.
     */
    public static ReturnCalc getInterface(){
        return  new ReturnCalc();
    }

    //model groups
    private Collection<Long> modelIds = null;
    public void setModelIds(Collection<Long> modelIds) {this.modelIds = modelIds;}
    /**
     * Callers get a read-only view, or null when nothing was set, so they cannot change the model
     * list through this getter.
     */
    public Collection<Long> getModelIds(){return modelIds == null ? null : Collections.unmodifiableCollection(modelIds);}

    //业务模型
    private Long busModelId = 0L;
    public void setBusModelId(Long busModelId) {this.busModelId = busModelId;}
    public Long getBusModelId(){return this.busModelId;}

    //CR表
    private Set<String> crTables = null;
    public Set<String> getCrTables(){return crTables;}
    public void setCrTables(Set<String> crTables){
        this.crTables = crTables;
    }

    //调试参数
    private LogStats stats = null;
    public void setStats(LogStats stats){
        this.stats = stats;
    }
    @Override
    public LogStats getStats(){
        return this.stats;
    }

    /**
     * The business model wins when IDUtils treats it as set; otherwise a single model id is used.
     * For example, with no business model and model ids {7, 9}, the result is 0.
     */
    public Long  getLockMainKey(){
        Long busModelId = getBusModelId();
        if(IDUtils.isNotNull(busModelId))
            return busModelId;

        Collection<Long> modelIds = getModelIds();
        if(modelIds != null && modelIds.size() == 1)
            return modelIds.iterator().next();

        return 0L;
    }
    /**
     * Stays 0 until getLockKeys reaches the cache lookup, which then overwrites it with the
     * mapping's time.
     */
    private Long lockTimestamp = 0L;
    public long getLockTimestamp(){
        return lockTimestamp;
    }
    public Set<Long> getLockKeys(){
        Set<Long> orgIds = new HashSet<>(10);
        Long bizModelId = 0L;
        Long bussModelId = getBusModelId();
        if(IDUtils.isNull(bussModelId))
            bussModelId = 0L;
        Collection<Long> modelIds = getModelIds();
        // A model id is taken only when exactly one is configured; with several, 0 goes to both
        // isLockOrgUnit and the cache lookup.
        if(modelIds != null && modelIds.size() == 1)
            bizModelId = modelIds.iterator().next();
        if(!ControlParamsSettingUtil.isLockOrgUnit(bizModelId))
            return null;
        //region CR表获取涉及的组织
        if(getCrTables() != null && !getCrTables().isEmpty() && StringUtils.isNotEmpty(getParameter().getBizId())){
            for(String crTable : getCrTables()){
                queryOrgIds(crTable, orgIds);
            }
        }
        //endregion

        //region 去掉参数中的非末级组织和数据权限列表的非末级组织
        BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId, getStats());
        lockTimestamp = mapping.getTime().getTime();

        return mapping.getLockOrgIds(orgIds);
    }

    /**
     * The table name is joined into the SQL text, while the entity number and biz id are bound as
     * parameters. Ids from all tables go into one set, so duplicates collapse.
     */
    private void queryOrgIds(String crTable, Set<Long> orgIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select forgunitid from " + crTable
                + " where fentitynumber = ? and fbizid = ?", new Object[] { getParameter().getEntityNumber(), getParameter().getBizId() });
        try (DataSet ds = DB.queryDataSet("querycrtableorgid", BgBaseConstant.epm, sql)) {
            ds.forEach(f -> orgIds.add(f.getLong("forgunitid")));
        }
    }

    /**
     * Returns null; handler likewise passes null, and lockDo never reads its argument.
     */
    public Object beforeLock(){
        return null;
    }

    public void handler() {
        lockDo(null);
    }

    public void lockDo(Object lockObject) {
        if(getModelIds() == null || getModelIds().isEmpty())
            return;

        Map<Long,BizModel> models = new HashMap<>();
        // Keys are the model ids with null values; this same map's values() is later handed to
        // batchSaveOlap.
        getModelIds().forEach(f->models.put(f, null));
        //查询数据
        List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), models, getBusModelId());
        //调试
        if(records == null || records.isEmpty()){
            // stats is used without a null check here, so setStats must have been called before
            // any records are loaded.
            stats.addInfo("records is null.");
            return;
        }
        stats.addInfo("records size ="+ records.size());
        // 取反
        for(BgControlRecord record : records){
            // Negating each amount turns, for example, 120.50 into -120.50, which offsets the
            // amount already recorded.
            record.setAmount(record.getAmount().negate());
        }

        //插入记录数据
        try(TXHandle tx = TX.required()){
            try {
                BgControlRecordUtils.batchSaveOlap(models.values(), records);
                BgControlRecordUtils.delete(getParameter().getEntityNumber(), getParameter().getBizId(), getCrTables());
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

}
