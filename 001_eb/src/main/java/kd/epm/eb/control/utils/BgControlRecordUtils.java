/*
 * Reads, writes and deletes budget control records kept in database tables, and adds their amounts
 * into OLAP storage. Static field maps turn system dimension numbers into column names for two
 * table layouts: the fixed t_eb_bgcontrolrecord table used when a model reports isEBByModel, and
 * per-model tables named by BgControlUtils otherwise. Queries find a document's table through
 * t_eb_bgcontrolindex, build BgControlRecord objects from rows holding only member ids, then swap
 * those ids for loaded Member objects in one batch per model. Saving inserts rows and then
 * registers the table for the business id through createCRRecord. checkIdempotent reads the rows
 * already stored for a document to decide whether a control call was already applied. The
 * checkExist methods add missing columns to a table before it is read or written.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * Stateless helper: every member is static and the only shared state is the three column and
 * property maps filled once during class initialization.
 */
public class BgControlRecordUtils {


    private static final Log log = LogFactory.getLog(BgControlRecordUtils.class);


    /**
     * Maps a system dimension number to its id column in t_eb_bgcontrolrecord; it is filled in the
     * second static block.
     */
    private static final Map<String, String> EB_RECORD_FIELDS;


    /**
     * Maps a system dimension number to its id column in per-model record tables; unlike the map
     * above it has no Year, Period, Scenario or Process entry, and it uses fatid and fdtid for
     * AuditTrail and DataType.
     */
    private static final Map<String, String> BgMd_RECORD_FIELDS;

    static {
        EB_RECORD_FIELDS = new HashMap<>();
        BgMd_RECORD_FIELDS = new HashMap<>();
    }

    /**
     * Returns the live static map rather than a copy, so a caller that puts into it changes the
     * column lookup for every later caller.
     */
    public static Map<String, String> getRecordFields() {
        return EB_RECORD_FIELDS;
    }

    public static Map<String, String> getBgMdRecordFields() {
        return BgMd_RECORD_FIELDS;
    }

    /**
     * Chooses the column layout from the business model: the t_eb_bgcontrolrecord columns when
     * isEBByModel is true, the per-model table columns otherwise.
     */
    public static Map<String, String> getCommFields(BizModel model) {
        if (model.isEBByModel()) {
            return getRecordFields();
        }
        return getBgMdRecordFields();
    }

    /**
     * Same choice as the BizModel overload, but taken from a cached Model through isModelByEB.
     */
    public static Map<String, String> getCommFields(Model model) {
        if (model.isModelByEB()) {
            return getRecordFields();
        }
        return getBgMdRecordFields();
    }

    /**
     * Maps a system dimension number to a short property name; its initializer runs before the
     * static block below, because static field initializers and static blocks run in source order.
     */
    private final static Map<String, String> RECORD_PROPS = new HashMap<>();

    static {


        getRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        getRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");

        getRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        getRecordFields().put(SysDimensionEnum.Year.getNumber(), "fyearid");
        getRecordFields().put(SysDimensionEnum.Period.getNumber(), "fperiodid");
        getRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        getRecordFields().put(SysDimensionEnum.Scenario.getNumber(), "fscenarioid");
        getRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");

        getRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "faudittrailid");
        getRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
        getRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        getRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdatatypeid");
        getRecordFields().put(SysDimensionEnum.Process.getNumber(), "fprocessid");
        getRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");

        // Per-model layout: Year, Period, Scenario and Process get no entry, so a lookup for those
        // numbers in this map yields null.
        getBgMdRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        getBgMdRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");
        getBgMdRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        getBgMdRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        getBgMdRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");
        getBgMdRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
        getBgMdRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        getBgMdRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdtid");
        getBgMdRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
        getBgMdRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");

        // Property names cover the same fourteen dimensions as the t_eb_bgcontrolrecord map.
        getRecordProps().put(SysDimensionEnum.Entity.getNumber(), "orgunit");
        getRecordProps().put(SysDimensionEnum.Account.getNumber(), "account");
        getRecordProps().put(SysDimensionEnum.BudgetPeriod.getNumber(), "bgperiod");
        getRecordProps().put(SysDimensionEnum.Year.getNumber(), "year");
        getRecordProps().put(SysDimensionEnum.Period.getNumber(), "period");
        getRecordProps().put(SysDimensionEnum.Scenario.getNumber(), "scenario");
        getRecordProps().put(SysDimensionEnum.Version.getNumber(), "version");
        getRecordProps().put(SysDimensionEnum.Currency.getNumber(), "currency");

        getRecordProps().put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        getRecordProps().put(SysDimensionEnum.InternalCompany.getNumber(), "ic");
        getRecordProps().put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        getRecordProps().put(SysDimensionEnum.DataType.getNumber(), "datatype");
        getRecordProps().put(SysDimensionEnum.Process.getNumber(), "process");
        getRecordProps().put(SysDimensionEnum.Metric.getNumber(), "metric");
    }

    public static Map<String, String> getRecordProps() {
        return RECORD_PROPS;
    }


    /**
     * 删除预算日志
     *
     * @param bizId
     */
    public static void delete(String entityNumber, String bizId, Set<String> crTables) {
        // A null entity number or business id deletes nothing, not even the index row.
        if (entityNumber == null || bizId == null) {
            return;
        }
        // When record tables are given, rows of this business id are removed from each of them;
        // with a null or empty set only the default t_eb_bgcontrolrecord table is cleared.
        if (crTables != null && !crTables.isEmpty()) {
            for (String crTable : crTables) {
                execute(BgBaseConstant.epm,
                        "delete from " + crTable + " where fbizid = ?",
                        new Object[]{bizId});
            }
        } else {
            DB.execute(BgBaseConstant.epm,
                    "delete from t_eb_bgcontrolrecord where fbizid = ?",
                    new Object[]{bizId});
        }
        // The index row is removed in both branches, keyed by entity number and business id, so a
        // later query(Set) finds no table for this id and falls back to the default table.
        DB.execute(BgBaseConstant.epm,
                "delete from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?",
                new Object[]{entityNumber, bizId});
    }

    /**
     * 删除预算日志
     *
     * @param records
     */
    public static void delete(Set<BgControlRecord> records) {
        // Deletes row by row using each record's fid; the index table is left untouched, unlike
        // the other delete overload.
        if (records == null || records.isEmpty()) {
            return;
        }
        String crTable = null;
        for (BgControlRecord record : records) {
            // The table is chosen per record: t_eb_bgcontrolrecord for a model that reports
            // isEBByModel, otherwise the table BgControlUtils derives from the model id and
            // control bus model id; a null table name skips that record.
            if (record.getBizModel().isEBByModel())
                crTable = "t_eb_bgcontrolrecord";
            else
                crTable = BgControlUtils.getBgControlRecordTable(record.getModelId(), record.getBizModel().getControlBusModelId());

            if (crTable != null)
                execute(BgBaseConstant.epm,
                        "delete from " + crTable + " where fid = ?",
                        new Object[]{record.getId()});
        }


    }

    /**
     * Thin wrapper over DB.execute; the delete methods ignore the boolean it returns.
     */
    private static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    /**
     * Builds only the select list and from clause, with no where clause; callers append their own
     * filter before running it.
     */
    public static StringBuilder getSql(BizModel model) {
        StringBuilder sql = new StringBuilder();
        // The t_eb_bgcontrolrecord layout always selects a fixed list that includes ten
        // user-defined id columns.
        if (model.isEBByModel()) {
            sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ");
            sql.append("freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, fyearid, fperiodid,foccperiodid,focctype,fbgmemberjson, fcurrencyid, ");
            sql.append("fscenarioid, fversionid, faudittrailid, ficid, fctid, fdatatypeid, fprocessid, fmetricid, ");
            sql.append("fuserdefinedid1, fuserdefinedid2, fuserdefinedid3, fuserdefinedid4, fuserdefinedid5, ");
            sql.append("fuserdefinedid6, fuserdefinedid7, fuserdefinedid8, fuserdefinedid9, fuserdefinedid10, famount,fentryid,fruleid,fcreatetime");
        } else {
            // The per-model select lists fentryid, so that column is added first if the table
            // lacks it.
            checkExistEntryByRecord(model.getBgControlRecordTable());
            sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ");
            sql.append("freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid,focctype,fbgmemberjson, fcurrencyid, ");
            sql.append("fversionid, fatid, fctid, fdtid, fmetricid, fentryid,fruleid,fcreatorid,fcreatetime,");
            // Each model dimension adds its user-defined id column or, for InternalCompany, the
            // ficid column, always with a trailing comma that famount then closes; for example a
            // model with InternalCompany and one user-defined dimension gets "ficid," and that
            // dimension's field before "famount".
            for (Dimension dimension : model.getDimensions()) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    sql.append(BgControlUtils.getUserDefinedIdField(dimension)).append(',');
                } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    sql.append(getBgMdRecordFields().get(dimension.getNumber())).append(',');
                }
            }

            sql.append("famount");
        }
        sql.append(" from ").append(model.getBgControlRecordTable());
        // The select string is already built, but it runs only after this returns, so
        // foccperiodid, focctype and fbgmemberjson are present by the time the query executes.
        checkExistOccPeriodByRecord(model.getBgControlRecordTable());
        checkExistOccTypeByRecord(model.getBgControlRecordTable());
        return sql;
    }


    /**
     * 获取预算数据
     *
     * @param bizIds
     * @return
     */
    public static List<BgControlRecord> query(Set<String> bizIds) {
        // Two passes: first find the single record table for all ids through the index, then
        // collect the distinct model ids stored in that table, and finally hand both to the main
        // query.
        List<BgControlRecord> records = new ArrayList<>();
        if (bizIds == null || bizIds.isEmpty()) {
            return records;
        }
        String crTable = null;
        SqlBuilder sql = new SqlBuilder();
        // The index lists, per business id, the record table its rows were written to by save and
        // saveBgMd.
        sql.append("select ftable from ", new Object[0]).append("t_eb_bgcontrolindex", new Object[0]).append(" where ", new Object[0]);
        sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
        try (DataSet ds = DB.queryDataSet("queryIndex", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // Keeps the first table seen; any row naming a different table is logged and
                // reported through ControlException, since one query reads from only one table.
                if (crTable == null) {
                    crTable = row.getString("ftable");
                } else if (!crTable.equals(row.getString("ftable"))) {
                    log.warn("budget-control-log : error-table:" + JSONUtils.toString(bizIds));
                    ControlException.erorrOther(ResManager.loadKDString("预算控制数据存在多张数据表，请检查", "BgControlRecordUtils_0", "epm-eb-business", new Object[0]));
                }
            }


        }


        // Ids with no index row are looked up in the default t_eb_bgcontrolrecord table.
        if (StringUtils.isEmpty(crTable)) {
            crTable = "t_eb_bgcontrolrecord";
        }
        Map<Long, BizModel> models = Maps.newLinkedHashMap();
        sql = new SqlBuilder();
        sql.append("select fmodelid from ", new Object[0]).append(crTable, new Object[0]).append(" where ", new Object[0]);
        sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
        sql.append(" group by fmodelid", new Object[0]);
        try (DataSet ds = DB.queryDataSet("queryModelId", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // computeIfAbsent builds each BizModel once per model id even though the grouped
                // rows could repeat it.
                BizModel model = models.computeIfAbsent(row.getLong("fmodelid"), (f) -> {
                    return new BizModel(ModelUtils.getModel(row.getLong("fmodelid")));
                });
                // For a model that does not report isEBByModel, the digits after the t_eb_cr
                // prefix become its control bus model id; for example t_eb_cr123 gives 123, which
                // getSql later relies on to pick the same table.
                if (model != null && !model.isEBByModel() && crTable.startsWith("t_eb_cr")) {
                    model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
                }
            }

        }
        return query(bizIds, models);
    }

    /**
     * 获取预算数据
     *
     * @param bizId
     * @return
     */
    public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models) {
        // A null id yields an empty list; otherwise the id is wrapped in a one-element set, and
        // the caller's model map is passed through and may have null values filled in.
        List<BgControlRecord> records = new LinkedList<>();
        if (bizId == null) {
            return records;
        }
        Set<String> bizIds = new HashSet<>();
        bizIds.add(bizId);
        return query(bizIds, models);
    }

    public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models, Long busModelId) {
        List<BgControlRecord> records = new LinkedList<>();
        if (bizId == null) {
            return records;
        }
        Set<String> bizIds = new HashSet<>();
        bizIds.add(bizId);

        // Replaces every value in the caller's map with a BizModel freshly loaded from the model
        // cache; only existing keys are rewritten, which HashMap permits while iterating its key
        // set. For a model that does not report isEBByModel, busModelId is set so getSql reads
        // that business model's table.
        for (Long id : models.keySet()) {
            BizModel model = new BizModel(ModelUtils.getModel(id));
            if (!model.isEBByModel())
                model.setControlBusModelId(busModelId);
            models.put(id, model);
        }

        return query(bizIds, models);
    }

    /**
     * 获取预算数据
     *
     * @param bizIds
     * @param models <模型id，模型>
     * @return
     */
    public static List<BgControlRecord> query(Set<String> bizIds,
                                              Map<Long, BizModel> models) {
        return query(bizIds, models, false);
    }


    /**
     * 获取预算数据
     *
     * @param bizIds
     * @param models <模型id，模型>
     * @param hasRefBill 是否同时按关联单据id查询
     * @return
     */
    public static List<BgControlRecord> query(Set<String> bizIds,
                                              Map<Long, BizModel> models,
                                              boolean hasRefBill) {
        // Reads rows for each model in turn, appending to one list, then resolves all member ids
        // in a single pass at the end.
        List<BgControlRecord> records = new LinkedList<>();
        if (bizIds == null || bizIds.isEmpty()) {
            return records;
        }
        Long modelId = null;
        BizModel model = null;
        Map<String, String> fields = null;
        for (Map.Entry<Long, BizModel> entry : models.entrySet()) {
            modelId = entry.getKey();
            model = entry.getValue();
            // A null map value is replaced by a model loaded from the cache, and the entry is
            // updated so the caller's map also holds it.
            if (model == null) {
                model = new BizModel(ModelUtils.getModel(modelId));
                entry.setValue(model);
            }
            // Control dimensions are loaded only when the model has none yet;
            // queryControlDimension runs first so filterControlDims can keep just the dimensions
            // under control.
            if (model.getDimensions() == null || model.getDimensions().isEmpty()) {

                BgControlUtils.queryControlDimension(model);
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                dimensions = model.filterControlDims(dimensions);
                model.setDimension(dimensions);
            }
            StringBuilder sql = getSql(model);
            List<Object> sqlParams = new ArrayList<>(bizIds);
            // One placeholder per business id; for three ids the where clause has three
            // parameters.
            sql.append(" where fbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
            if (hasRefBill) {
                // With hasRefBill the ids are appended a second time, so the parameter list
                // matches the two IN lists in order, and a row matches if either its own id or its
                // related id is in the set.
                sql.append(" or frefbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
                sqlParams.addAll(bizIds);
            }
            try (DataSet ds = queryDataSet(
                    "queryControlRecord", BgBaseConstant.epm,
                    sql.toString(), sqlParams.toArray()
            )) {
                if (ds != null) {
                    String field = null;
                    Row row = null;
                    BgControlRecord record = null;
                    Member member = null;
                    while (ds.hasNext()) {
                        row = ds.next();
                        // Each row becomes a record whose members carry only ids; queryMember
                        // later replaces them with fully loaded members.
                        record = new BgControlRecord();
                        record.setId(row.getLong("fid"));
                        record.setModelId(row.getLong("fmodelid"));
                        record.setEntityNumber(row.getString("fentitynumber"));
                        record.setBizId(row.getString("fbizid"));
                        record.setBizNumber(row.getString("fbiznumber"));
                        record.setOperation(row.getString("foperation"));
                        record.setAmount(row.getBigDecimal("famount"));
                        record.setBizModel(model);
                        record.setRefBizId(row.getString("frefbizid"));
                        record.setOccPeriod(new Member(row.getLong("foccperiodid")));
                        record.setOccType(row.getString("focctype"));
                        record.setBgMemberJson(row.getString("fbgmemberjson"));

                        record.setReqOrgUnit(new Member(row.getLong("freqorgunitid")));
                        record.setReqAccount(new Member(row.getLong("freqaccountid")));
                        fields = getCommFields(model);
                        // The column for each dimension comes from BgControlUtils for user-defined
                        // dimensions and from the layout map otherwise, so it must match the
                        // columns getSql selected for the same model.
                        for (Dimension dimension : model.getDimensions()) {
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                field = BgControlUtils.getUserDefinedIdField(dimension);
                            } else {
                                field = fields.get(dimension.getNumber());
                            }
                            member = new Member(row.getLong(field));
                            member.setDimension(dimension);
                            record.setMember(member);
                        }
                        record.setEntryId(row.getLong("fentryid"));
                        record.setCreateTime(row.getDate("fcreatetime"));
                        record.setSetting(row.getLong("fruleid"));
                        records.add(record);
                    }
                }
            }
        }
        // Members are resolved after every model's rows have been read, so each model's members
        // are fetched in one call.
        queryMember(records);
        return records;
    }

    private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }

    private static void queryMember(List<BgControlRecord> bgRecords) {
        if (bgRecords == null || bgRecords.isEmpty()) {
            return;
        }
        // First pass: gathers, per model id and dimension number, every member id the records
        // refer to, including non-zero request org unit and request account ids.
        Map<Long, Map<String, Set<Long>>> bizModelIdsMap = new LinkedHashMap<>();
        Map<String, Set<Long>> memberIdsMap = null;
        Set<Long> memberIds = null;
        BizModel bizModel = null;
        Long memberId = null;
        for (BgControlRecord record : bgRecords) {
            bizModel = record.getBizModel();
            memberIdsMap = bizModelIdsMap.computeIfAbsent(bizModel.getId(), k -> Maps.newLinkedHashMap());
            for (Dimension dimension : bizModel.getDimensions()) {
                memberIds = memberIdsMap.get(dimension.getNumber());
                if (memberIds == null) {
                    memberIds = new HashSet<>();
                    memberIdsMap.put(dimension.getNumber(), memberIds);
                }
                memberIds.add(record.getMemberId(dimension.getNumber()));
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqOrgUnitId();
                    if (memberId != null && memberId != 0) {
                        memberIds.add(memberId);
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqAccountId();
                    if (memberId != null && memberId != 0) {
                        memberIds.add(memberId);
                    }
                }
                if (record.getOccPeriodId() != null && record.getOccPeriodId() != 0L
                        && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    memberIds.add(record.getOccPeriodId());
                }
            }
        }
        // Second pass: loads each model's members once, caches them in bizModelMap, and swaps the
        // id-only members on every record for the loaded ones.
        Map<Long, Map<String, Map<Object, Member>>> bizModelMap = new LinkedHashMap<>();
        Map<String, Map<Object, Member>> membersMap = null;
        Map<Object, Member> members = null;
        Member member = null;
        for (BgControlRecord record : bgRecords) {
            bizModel = record.getBizModel();
            memberIdsMap = bizModelIdsMap.get(bizModel.getId());
            membersMap = bizModelMap.get(bizModel.getId());
            if (membersMap == null) {
                // A single MemberServiceHelper call per model returns the loaded rows keyed by
                // dimension number and member id; they are converted to Member objects before use.
                Map<String, Map<Object, DynamicObject>> _membersMap =
                        MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdsMap);
                // Maps are sized to the loaded result, or to 10 when it is null.
                membersMap = new HashMap<>(_membersMap == null ? 10 : _membersMap.size());
                if (_membersMap != null) {
                    for (Map.Entry<String, Map<Object, DynamicObject>> entry : _membersMap.entrySet()) {
                        members = new HashMap<>(entry.getValue() == null ? 10 : entry.getValue().size());
                        membersMap.put(entry.getKey(), members);
                        for (Map.Entry<Object, DynamicObject> memberEntry : entry.getValue().entrySet()) {
                            members.put(memberEntry.getKey(), Member.loadFromDynamicObject(memberEntry.getValue()));
                        }
                    }
                }
                bizModelMap.put(bizModel.getId(), membersMap);
            }
            for (Dimension dimension : bizModel.getDimensions()) {
                members = membersMap.get(dimension.getNumber());
                // A dimension with no loaded members, or a member id with no loaded member, is
                // reported through ControlException; the return then stops resolution for this and
                // all later records.
                if (members == null) {
                    ControlException.errorQueryRecordMember(dimension.getNumber());
                    return;
                }
                member = members.get(record.getMemberId(dimension.getNumber()));
                if (member == null) {
                    ControlException.errorQueryRecordMember(dimension.getNumber());
                    return;
                }
                // The Member taken from the map is the same object for every record with that id
                // in the model, so setDimension acts on that shared object.
                member.setDimension(dimension);
                record.setMember(member);

                // The request org unit and request account are resolved from the Entity and
                // Account member maps, which the first pass filled with their ids; a missing
                // member keeps the id-only placeholder.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqOrgUnitId();
                    if (memberId != null && memberId != 0) {
                        member = members.get(memberId);
                        if (member != null) {
                            member.setDimension(dimension);
                            record.setReqOrgUnit(member);
                        }
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    memberId = record.getReqAccountId();
                    if (memberId != null && memberId != 0) {
                        member = members.get(memberId);
                        if (member != null) {
                            member.setDimension(dimension);
                            record.setReqAccount(member);
                        }
                    }
                }
                if (record.getOccPeriodId() != null && record.getOccPeriodId() != 0L
                        && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                ) {
                    memberId = record.getOccPeriodId();
                    member = members.get(memberId);
                    if (member != null) {
                        member.setDimension(dimension);
                        record.setOccPeriod(member);
                    }
                }
            }
        }
    }

    /**
     * 保存预算控制维度数据
     *
     * @param models
     * @param records
     */
    public static void batchSaveOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        // Groups records by model id, then saves each model's group; records whose model id is not
        // in models are never saved.
        if (models == null || records == null || records.isEmpty()) {
            return;
        }
        Long modelId = null;
        Map<Long, Collection<BgControlRecord>> batchMap = new HashMap<>();
        Collection<BgControlRecord> batchs = null;
        for (BgControlRecord record : records) {
            modelId = record.getModelId();
            batchs = batchMap.get(modelId);
            if (batchs == null) {
                batchs = new ArrayList<>();
                batchMap.put(modelId, batchs);
            }
            batchs.add(record);
        }
        // The save context with the BudgetControl audit event is set before any save and is not
        // cleared here.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BudgetControl));
        for (BizModel model : models) {
            batchs = batchMap.get(model.getId());
            if (batchs == null || batchs.isEmpty()) {
                continue;
            }
            // A model that reports isEBByModel goes through the incremental save in saveMolap;
            // other models go through the OLAP service request in saveRolap.
            if (model.isEBByModel()) {
                saveMolap(model, batchs);
            } else {
                saveRolap(model, batchs);
            }
        }

    }

    private static void saveMolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }
        String[] dimensionNums = null;
        String[] memberNums = null;

        // Member numbers are ordered by the model cache's dimension number order, the same order
        // passed to the save call below.
        dimensionNums = model.getModelCache().getDimensionNums();
        Map<String, Dimension> dimensionMap = model.getDimensionMap();
        String dataKey = null;
        Map<String, OlapData> olapDataMap = Maps.newHashMapWithExpectedSize(records.size());
        OlapData olapData = null;
        for (BgControlRecord record : records) {
            dataKey = record.getMemberKey();
            memberNums = new String[dimensionNums.length];
            for (int i = 0; i < dimensionNums.length; i++) {
                memberNums[i] = record.getMember(dimensionMap.get(dimensionNums[i])).getNumber();
                // A missing member number is reported through ControlException.
                if (memberNums[i] == null) {
                    ControlException.erorrOther("member number is null. dimension number is " + dimensionNums[i]);
                }
            }
            // Records with equal getMemberKey values are summed into one OlapData; for example
            // amounts 100 and -30 under the same key save one value of 70. The first record for a
            // key fixes its member numbers.
            olapData = olapDataMap.get(dataKey);
            if (olapData == null) {
                olapData = new OlapData(dataKey, memberNums, BigDecimal.ZERO);
            }
            olapData.setValue(olapData.getValue().add(record.getAmount()));
            olapDataMap.put(dataKey, olapData);
        }
        if (olapDataMap.isEmpty()) {
            return;
        }

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-save-controlRecord.");

        Set<String> metaKeys = Sets.newHashSetWithExpectedSize(olapDataMap.size());

        // The save handle is closed when the try block ends, after every aggregated value has been
        // added.
        try (IShrekSave save = ShrekOlapServiceHelper.saveDataByIncrement(model.getModelCache().getModelobj(), dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (OlapData _olapData : olapDataMap.values()) {
                // A second check on calcMetaKey: an OlapData whose meta key was already added is
                // logged and skipped, so its amount is not saved.
                if (metaKeys.add(_olapData.calcMetaKey())) {
                    save.add(_olapData.getMemberNums(), _olapData.getValue());
                } else {
                    log.error("olap-data is save repetition." + _olapData.calcMetaKey());
                }
            }
        } finally {
            stats.addInfo("end-save-controlRecord.");
            log.info(stats.toString());

        }
    }

    // 相同成员组合的金额合并后一次提交
    private static void saveRolap(BizModel model, Collection<BgControlRecord> records) {
        if (model == null || records == null || records.isEmpty()) {
            return;
        }

        String dataKey = null;
        String[] memberNums = null;

        List<IKDCell> cells = new LinkedList<>();
        Map<String, IKDCell> olapDataMap = new HashMap<>();
        IKDCell cell = null;
        // Member numbers follow the order of model.getDimensions(), which is the order passed to
        // setUseDimension through getDimensionArrays.
        List<Dimension> dimensions = model.getDimensions();
        Dimension dimension = null;
        for (BgControlRecord record : records) {
            dataKey = record.getMemberKey();

            memberNums = new String[dimensions.size()];

            for (int i = 0, in = dimensions.size(); i < in; ++i) {
                dimension = dimensions.get(i);
                memberNums[i] = record.getMember(dimension).getNumber();
                if (memberNums[i] == null) {
                    ControlException.erorrOther("member number is null. dimension number is " + dimension.getNumber());
                }
            }
            // Amounts with the same getMemberKey are summed in the existing cell's value in place;
            // for example 50 and 25 under one key submit a single cell of 75.
            if (olapDataMap.containsKey(dataKey)) {
                cell = olapDataMap.get(dataKey);
                cell.getValue().setDecimal(cell.getValue().getDecimal().add(record.getAmount()));
            } else {
                olapDataMap.put(dataKey, KDCell.of(memberNums, record.getAmount()));
            }
        }

        cells.addAll(olapDataMap.values());
        if (!cells.isEmpty()) {
            // The request carries the model id and control bus model id; the four IGNORE flags are
            // each set to TRUE_STR before the cells are submitted through saveByAdd.
            IKDOlapRequest request = KDOlapRequestUtils.of(model.getId(), model.getControlBusModelId(), null, cells);
            request.getOlapData().setUseDimension(model.getDimensionArrays());
            request.getOlapData().setDimensionMap(model.getDimensionMap(model.getModelCache()));
            request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(BgConstant.TRUE_STR));
            request.getProperties().setPropertyValue("IGNORE_SAVE_TRANSACTION", KDValue.valueOf(BgConstant.TRUE_STR));


            IOlapServiceCaller caller = new OlapServiceCaller();
            caller.saveByAdd(request);
        }
    }


    /**
     * 数据回退
     *
     * @param models
     * @param records
     */
    public static void backOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
        if (models == null || records == null || records.isEmpty()) {
            return;
        }
    }

    /**
     * 保存预算记录
     *
     * @param bgControlRecords
     */
    public static void save(Collection<BgControlRecord> bgControlRecords) {
        if (bgControlRecords == null || bgControlRecords.isEmpty()) {
            return;
        }

        // Rows for t_eb_bgcontrolrecord models are collected as data objects for one bulk save;
        // other records are grouped by model id for saveBgMd.
        List<DynamicObject> ebs = Lists.newArrayListWithCapacity(bgControlRecords.size());
        Map<Long, List<BgControlRecord>> bgMdsMap = Maps.newHashMapWithExpectedSize(bgControlRecords.size());
        for (BgControlRecord record : bgControlRecords) {
            if (record.getBizModel().isEBByModel()) {
                ebs.add(record.getObject());
            } else {
                List<BgControlRecord> _records = bgMdsMap.computeIfAbsent(record.getBizModel().getId(), f -> new ArrayList<>());
                _records.add(record);
            }
        }


        if (!ebs.isEmpty()) {

            // The three column checks run before saving, since the save writes fentryid,
            // foccperiodid, focctype and fbgmemberjson.
            checkExistEntryByRecord("t_eb_bgcontrolrecord");
            checkExistOccPeriodByRecord("t_eb_bgcontrolrecord");
            checkExistOccTypeByRecord("t_eb_bgcontrolrecord");

            // A new empty eb_bgcontrolrecord object is created only to get the entity type the
            // bulk save needs.
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrecord");
            SaveServiceHelper.save(rec.getDataEntityType(),
                    ebs.toArray(new DynamicObject[ebs.size()]));
            // Only the first record's entity number and business id are registered in the index,
            // so records of other business ids in the same batch get no index row.
            DynamicObject record = ebs.get(0);

            BgControlUtils.createCRRecord(
                    record.getString("entitynumber"),
                    record.getString("bizid"),
                    "t_eb_bgcontrolrecord"
            );
        }


        if (!bgMdsMap.isEmpty()) {
            // Each group holds records of one model, so the first record's BizModel stands for the
            // whole group.
            for (List<BgControlRecord> bgMds : bgMdsMap.values()) {
                if (bgMds.isEmpty()) {
                    continue;
                }
                saveBgMd(bgMds.get(0).getBizModel(), bgMds);
            }
        }
    }

    private static void saveBgMd(BizModel model, List<BgControlRecord> bgControlRecords) {
        if (model == null || bgControlRecords == null || bgControlRecords.isEmpty()) {
            return;
        }

        // The target table comes from the model id and control bus model id, and its optional
        // columns are added before the insert.
        String controlTable = BgControlUtils.getBgControlRecordTable(model.getId(), model.getControlBusModelId());
        checkExistEntryByRecord(controlTable);
        checkExistOccPeriodByRecord(controlTable);
        checkExistOccTypeByRecord(controlTable);
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = model.getModelCache().getDimensionListByBusModel(model.getControlBusModelId());
        // 26 is the count of fixed columns in the insert list below; each extra control dimension
        // column adds one, so two user-defined control dimensions give 28 placeholders.
        int fieldSize = 26;

        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(controlTable);
        sql.append(" (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid, faccountid, ");
        sql.append("fbgperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, famount, fcreatetime, fcreatorid, fruleid, frefbizid, fentryid, foccperiodid, focctype,fbgmemberjson");
        if (model.getControlDims() != null) {
            // Only the model's control dimensions that are user-defined or InternalCompany add a
            // column, in the order of the business model's dimension list.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (model.getControlDims().contains(dimension.getId())) {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        sql.append(", ").append(BgControlUtils.getUserDefinedIdField(dimension));
                        fieldSize++;
                    } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                        sql.append(", ").append(getBgMdRecordFields().get(dimension.getNumber()));
                        fieldSize++;
                    }
                }
            }
        }
        sql.append(") values (").append(SqlBatchUtils.getBatchParamsSql(fieldSize)).append(")");
        // One timestamp and one user id are shared by every row in the batch.
        Timestamp time = new Timestamp(System.currentTimeMillis());
        Long userId = UserUtils.getUserId();
        List<Object[]> sqlParams = Lists.newArrayListWithCapacity(bgControlRecords.size());
        List<Object> sqlParam = null;
        // Values are added in exactly the order of the column list; changing one list without the
        // other shifts every later value into the wrong column.
        for (BgControlRecord record : bgControlRecords) {
            sqlParam = Lists.newArrayListWithExpectedSize(fieldSize);
            // Each row gets a new global id as its fid.
            sqlParam.add(DBServiceHelper.genGlobalLongId());
            sqlParam.add(model.getId());
            sqlParam.add(record.getEntityNumber());
            sqlParam.add(record.getBizId());
            sqlParam.add(record.getBizNumber());
            sqlParam.add(record.getOperation());
            sqlParam.add(record.getReqOrgUnitId());
            sqlParam.add(record.getMember(SysDimensionEnum.Entity.getNumber()).getId());
            sqlParam.add(record.getReqAccountId());
            sqlParam.add(record.getMember(SysDimensionEnum.Account.getNumber()).getId());

            sqlParam.add(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Currency.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Version.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.AuditTrail.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.ChangeType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.DataType.getNumber()).getId());
            sqlParam.add(record.getMember(SysDimensionEnum.Metric.getNumber()).getId());
            sqlParam.add(record.getAmount());
            sqlParam.add(time);
            sqlParam.add(userId);
            // A null rule id is stored as 0, and an empty related business id as a single space.
            sqlParam.add(record.getSetting() != null ? record.getSetting() : 0L);
            sqlParam.add(StringUtils.isNotEmpty(record.getRefBizId()) ? record.getRefBizId() : " ");
            sqlParam.add(record.getEntryId());
            // With no occupation period member the stored id is 0, matching the column default
            // added by checkExistOccPeriodByRecord.
            sqlParam.add(record.getOccPeriod() != null ? record.getOccPeriodId() : 0L);
            sqlParam.add(record.getOccType());
            sqlParam.add(record.getBgMemberJson());
            // Repeats the header loop's order and conditions so the extra values line up with the
            // extra columns.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (model.getControlDims().contains(dimension.getId())) {

                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        sqlParam.add(record.getMember(dimension.getNumber()).getId());
                    } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                        sqlParam.add(record.getMember(dimension.getNumber()).getId());
                    }
                }
            }
            sqlParams.add(sqlParam.toArray(new Object[sqlParam.size()]));
        }
        if (!sqlParams.isEmpty()) {
            // All rows go in one batch insert, then the table is registered in the index under the
            // first record's entity number and business id.
            DB.executeBatch(BgBaseConstant.epm, sql.toString(), sqlParams);
            BgControlRecord record = bgControlRecords.get(0);
            BgControlUtils.createCRRecord(record.getEntityNumber(), record.getBizId(), controlTable);
        }
    }

    /**
     * 检查记录表是否存在分录字段，不存在则添加
     *
     * @param controlTable
     */
    public static void checkExistEntryByRecord(String controlTable) {
        // A null table name adds nothing.
        if (controlTable == null) {
            return;
        }
        // The column is added only when missing, with default 0 and not null so existing rows read
        // as 0; the alter runs in its own new transaction, and any failure only marks that
        // transaction for rollback and is not rethrown.
        if (!SqlBatchUtils.hasColumn(controlTable, "fentryid")) {
            String sql = "alter table " + controlTable + " add (fentryid bigint default 0 not null)";
            try (TXHandle tx = TX.requiresNew("checkExistEntry")) {
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception ex) {
                    tx.markRollback();
                }
            }
        }
    }


    public static void checkExistOccPeriodByRecord(String controlTable) {
        if (controlTable == null) {
            return;
        }
        // Same pattern as checkExistEntryByRecord for the occupation period column, default 0.
        if (!SqlBatchUtils.hasColumn(controlTable, "foccperiodid")) {
            String sql = "alter table " + controlTable + " add (foccperiodid bigint default 0 not null)";
            try (TXHandle tx = TX.requiresNew("checkExistOccPeriod")) {
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception ex) {
                    tx.markRollback();
                }
            }
        }
    }


    public static void checkExistOccTypeByRecord(String controlTable) {
        if (controlTable == null) {
            return;
        }
        if (!SqlBatchUtils.hasColumn(controlTable, "focctype")) {
            // The occupation type column defaults to a single space, so existing rows never hold
            // null.
            String sql = "alter table " + controlTable + " add (focctype nvarchar(80) not null default ' ')";
            try (TXHandle tx = TX.requiresNew("checkExistOccType")) {
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception ex) {
                    tx.markRollback();
                }
            }
        }
        // This method also adds fbgmemberjson, so callers get both columns from one call; each
        // alter has its own transaction.
        if (!SqlBatchUtils.hasColumn(controlTable, "fbgmemberjson")) {
            String sql = "alter table " + controlTable + " add (fbgmemberjson nvarchar(1000) not null default ' ')";
            try (TXHandle tx = TX.requiresNew("checkExistfbgmemberjson")) {
                try {
                    DB.execute(BgBaseConstant.epm, sql);
                } catch (Exception ex) {
                    tx.markRollback();
                }
            }
        }
    }


    /**
     * 检测是否幂等
     *
     * @param parameter
     * @return
     */
    public static boolean checkIdempotent(IControlParameter parameter, LogStats stats) {
        // Returns false without touching the result when the parameter is null or does not ask for
        // the check.
        if (parameter == null || !parameter.isCheckIdempotent()) {
            return false;
        }
        boolean idempotent = false;
        // Looks up every row already stored for this entity and business id; the operation is only
        // checked for null there.
        RecordInfo record = hasRecord(parameter.getEntityNumber(), parameter.getBizId(), parameter.getOperation());
        if (record.isHasRecord()) {
            if (stats != null) {
                stats.addInfo("has Identical record.");
            }
            log.info("budget-control-log : "
                    + parameter.getEntityNumber() + ":"
                    + parameter.getBizId() + ":"
                    + parameter.getOperation()
                    + " has Identical record.");
            // When the stored rows count as occupation: a non-standard control manager returns
            // false; for an occupation call, an operation already recorded passes at once, while a
            // different operation marks the budget for return and the method still returns false.
            if (record.isHasOccupation()) { //含有占用
                if (!parameter.getControlManager().isStandard()) { //非标占用
                    return false;
                } else if (parameter.getControlManager().isOccupation()) {//单据存在占用，并且本次是占用操作
                    if (record.getOperations().contains(parameter.getOperation())) { //包含本次操作内容,直接返回成功。
                        if (stats != null) {
                            stats.addInfo("has repetition occupation operation - " + parameter.getOperation());
                        }
                        parameter.getResult().setCode("success-check-idempotent");
                        parameter.getResult().setResult(ControlResultEnum.PASS);
                        return true;
                    } else { //存在占用，但不是本次操作，标记退还预算
                        parameter.getControlManager().setReturnBudget(true);
                    }
                }
            } else { // 存在执行
                if (stats != null) {
                    stats.addInfo("has execute operation - " + parameter.getOperation());
                }
                parameter.getResult().setCode("success-check-idempotent");
                parameter.getResult().setResult(ControlResultEnum.PASS);
                idempotent = true;
            }
        }
        return idempotent;
    }

    private static RecordInfo hasRecord(String entityNumber, String bizId, String operation) {
        // Each null argument is reported through ControlException; if that call returns, an empty
        // result with no record is returned.
        if (entityNumber == null) {
            ControlException.errorBizEntityNumber();
            return new RecordInfo(false, false, null);
        }

        if (bizId == null) {
            ControlException.errorBizId();
            return new RecordInfo(false, false, null);
        }

        if (operation == null) {
            ControlException.errorOperation();
            return new RecordInfo(false, false, null);
        }

        // Tables come from the index for this document; with none, the default
        // t_eb_bgcontrolrecord table is searched.
        Set<String> crTables = BgControlUtils.getCRTable(entityNumber, bizId);
        if (crTables.isEmpty()) {
            crTables.add("t_eb_bgcontrolrecord");
        }
        String sql = null;

        Set<String> operations = Sets.newLinkedHashSet();
        Set<Long> changeTypes = new LinkedHashSet<>();

        // Every table is searched, and change types and operations from all of them are merged.
        for (String crTable : crTables) {
            sql = "select fid, foperation, fctid, frefbizid from " + crTable + " where fentitynumber = ? and fbizid = ?";
            qryBgRd(sql, entityNumber, bizId, changeTypes, operations);
        }


        // Rows exist only if some change type id was collected; any change type whose number is
        // Execute gives a record without occupation, otherwise a record with occupation.
        if (!changeTypes.isEmpty()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("id", "in", changeTypes));
            Map<Object, DynamicObject> cts = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(),
                    "id, number",
                    builder.toArrays());
            if (cts != null) {
                for (DynamicObject ct : cts.values()) {
                    if ("Execute".equals(ct.getString("number"))) {
                        return new RecordInfo(true, false, operations);
                    }
                }
                return new RecordInfo(true, true, operations);
            }
        }
        // No collected change types, or a null cache result, reports no record.
        return new RecordInfo(false, false, operations);
    }

    /**
     * Result of hasRecord: whether rows exist, whether they count as occupation, and the
     * operations they were written with.
     */
    public static class RecordInfo {
        private boolean hasRecord;

        public boolean isHasRecord() {
            return hasRecord;
        }

        public boolean isHasOccupation() {
            return hasOccupation;
        }

        private boolean hasOccupation;

        private Set<String> operations = null;

        /**
         * Returns an empty set in place of null, so callers can call contains without a null
         * check.
         */
        public Set<String> getOperations() {
            if (operations == null) {
                operations = new HashSet<>();
            }
            return operations;
        }

        RecordInfo(boolean hasRecord, boolean hasOccupation, Set<String> operations) {
            this.hasRecord = hasRecord;
            this.hasOccupation = hasOccupation;
            this.operations = operations;
        }
    }

    /**
     * Fills the caller's sets, so results from several tables add up; the linked sets keep
     * first-seen order.
     */
    private static void qryBgRd(String sql, String entityNumber, String bizId,
                                Set<Long> changeTypes, Set<String> operations) {
        try (DataSet ds = DB.queryDataSet("exist BgControlRecord", BgBaseConstant.epm, sql,
                new Object[]{entityNumber, bizId})) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();

                String refbizid = row.getString("frefbizid");
                // Rows whose related business id is set and differs from this business id are
                // skipped, so only the document's own rows count.
                if (StringUtils.isNotEmpty(refbizid) && !bizId.equals(refbizid)) {
                    continue;
                }

                changeTypes.add(row.getLong("fctid"));
                operations.add(row.getString("foperation"));
            }
        }
    }


}
