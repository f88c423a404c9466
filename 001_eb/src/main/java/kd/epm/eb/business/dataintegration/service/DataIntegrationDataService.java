/*
 * Imports rows that an integration run has left in a staging table into the OLAP cube of a budget
 * model and dataset. handleInputData drives the whole flow and runs its steps in this order. It
 * resolves the active input scheme for the trigger id and saves a log record with zero counts. It
 * then optionally deletes existing cube data and reads the staging table page by page. Each row's
 * source fields are turned into target member numbers and typed metric values, and the resulting
 * cells are saved to OLAP. Finally it stores the counts and per-row failure details and truncates
 * the staging table. The singleton keeps metricEnumMap across calls as a shared cache of
 * enumeration entries.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberMapEntity;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Stateless apart from metricEnumMap, so every caller of getInstance shares that one cache.
 */
public class DataIntegrationDataService {
    private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

    private static final String EB_BUSINESS = "epm-eb-business";

    /**
     * Patterns that DateUtils.parseDate tries in this order for date-typed metrics, so a value
     * only needs to match one of them; the parsed date is then stored as an OA date number.
     */
    private static final String[] FORMATS = new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM"};

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class.
     */
    private static class InnerClass {
        private static DataIntegrationDataService instance = new DataIntegrationDataService();
    }

    public static DataIntegrationDataService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationDataService() {
    }

    /**
     * Cache from metric member id to a map of enumeration number to enumeration name. It is filled
     * the first time an enum-typed metric is converted, and later rows and later runs reuse that
     * first loaded entry.
     */
    Map<Long, Map<String, String>> metricEnumMap = new HashMap<>(16);

    /**
     * Callback entry point; it passes TRUE as invokeFromIsc, which the overload below only writes
     * to the log.
     */
    public void handleInputData(Map<String, Object> callbackMap) {
        log.info("集成任务成功回调：" + JSON.toJSONString(callbackMap));
        handleInputData(callbackMap, Boolean.TRUE);
    }

    /**
     * Runs one import for the scheme bound to callbackMap's "trigger_id". Scheme lookup errors and
     * a changed source object both throw before anything is written. After the log record exists,
     * a deletion failure is only recorded, while a paging or conversion failure is rethrown only
     * after the staging table is emptied and the counts are saved.
     */
    public void handleInputData(Map<String, Object> callbackMap, Boolean invokeFromIsc) {
        log.info("是否从集成云回调：" + invokeFromIsc);
        Long triggerId = MapUtils.getLong(callbackMap, "trigger_id");
        DynamicObject diDy = getDataIntegration(triggerId);
        DataIntegration di = DataIntegration.of(diDy);
        // If checkAndRebuildPlan reports that it changed the mapping, the run stops so that the
        // corrected mapping is used on the next execution instead of this stale one.
        boolean isChange = DataIntegrationService.getInstance().checkAndRebuildPlan(di);
        if (isChange) {
            log.info("检测到源集成对象有变动，已自动修正映射关系，请重新执行");
            throw new KDBizException(ResManager.loadKDString("检测到源集成对象有变动，已自动修正映射关系，请重新执行", "DataIntegrationDataService_0", EB_BUSINESS, new Object[0]));
        }
        Long modifierId = UserUtils.getUserId();

        // The log record is saved before any processing so that it has an id; convertToCell stamps
        // that id on every failure detail, and deleteOldData writes its outcome into the same
        // record.
        int successCnt = 0;
        int failCnt = 0;
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        dymLog.set("integration", di.getId());
        dymLog.set("synccount", MapUtils.getInteger(callbackMap, "total_count"));
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("createrfield", modifierId);
        dymLog.set("createdatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dymLog});

        DynamicObjectCollection dimmapCol = diDy.getDynamicObjectCollection("dimmapentity");
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapCol);
        // Keyed by target dimension number; Collectors.toMap without a merge function throws
        // IllegalStateException if two mapping entries share a target dimension.
        Map<String, DataIntegrationDimMap> tarDimMapperMap = dimMapList.stream().collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, e -> e));
        Map<String, Map<String, Member>> tarDimMemberMap = buildTarDimMemberMap(di, dimMapList);

        // Two views of the same member mapping tables: source number to target number is used to
        // translate values, and target number to source number is used to reject values that are
        // themselves targets of a mapping.
        Map<Long, Map<String, String>> srcDimMemberMapperMap = buildDimMemberMapperMap(dimMapList, Boolean.FALSE, false);
        Map<Long, Map<String, String>> tarDimMemberMapperMap = buildDimMemberMapperMap(dimMapList, Boolean.TRUE, false);

        DynamicObjectCollection metricmapCol = diDy.getDynamicObjectCollection("metricmapentity");
        if (metricmapCol == null || metricmapCol.isEmpty()) {
            log.info("映射方案的度量映射为空," + JSON.toJSONString(di));
        }
        List<DataIntegrationMetricMap> metMapList = DataIntegrationMetricMap.of(metricmapCol);

        // A deletion failure does not stop the import: the error text is joined with any deletion
        // info already set and stored, and then the log is saved.
        try {
            deleteOldData(di.getModelid(), di.getDatasetid(), triggerId, dimMapList, metMapList, dymLog);
        } catch (Exception e) {
            String message = e.getMessage() + dymLog.getString("deletedatainfo");
            dymLog.set("deletedatainfo", ResManager.loadResFormat("删除失败：%1", "DataIntegrationDataService_13",
                    EB_BUSINESS, new Object[]{message}));
            SaveServiceHelper.save(new DynamicObject[]{dymLog});
        }

        // Pages hold 50,000 rows; offset is advanced before conversion, so an empty cell list
        // still moves on to the next page.
        int pageSize = 50000;
        int offset = 0;
        List<String> columnNames = DB.getColumnNames(DBRoute.of("epm"), di.getTableName());

        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(di.getTargetobjId(), "isc_metadata_schema");
        DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
        // The primary key orders the paged query so that consecutive pages do not overlap; when no
        // property is flagged, listPage falls back to the first column.
        String primaryKey = this.getPrimaryKey(properties);
        RuntimeException pageError = null;
        try {
            while (true) {
                List<Map<String, String>> datas = listPage(di.getTableName(), columnNames, offset, pageSize, primaryKey);
                if (datas.isEmpty()) {
                    break;
                }
                offset += pageSize;
                List<IKDCell> cells = convertToCell(datas, di, tarDimMapperMap, tarDimMemberMap, srcDimMemberMapperMap, tarDimMemberMapperMap, metMapList, dymLog.getLong("id"));
                // In multiple-metric mode each matched row yields one cell per metric mapping, so
                // rows are counted by dividing. For example, 3 mappings, 100 rows and 270 cells
                // give 90 successes and 10 failures.
                if (DataIntegrationMetricType.MUTIPLE.getCode().equals(di.getSrcmetrictype())) {
                    int realCnt = cells.size() / metMapList.size();
                    successCnt += realCnt;
                    failCnt += datas.size() - realCnt;
                } else {
                    successCnt += cells.size();
                    failCnt += datas.size() - cells.size();
                }

                // A page that yields no cells skips the short-page check, so the loop always
                // queries once more and stops on the empty result.
                if (cells.isEmpty()) {
                    log.warn("数据转换映射结果为空");
                    continue;
                }
                saveToOlap(di, modifierId, cells);
                // A page shorter than pageSize is the last one, so no further query is made.
                if (datas.size() < pageSize) {
                    break;
                }
            }
        } catch (Exception e) {
            log.error("映射转换出错:" + ExceptionUtils.getStackTrace(e), e);
            pageError = e instanceof RuntimeException ? (RuntimeException) e : new KDBizException(e.getMessage());
            Integer totalCnt = MapUtils.getInteger(callbackMap, "total_count");
            if (totalCnt != null && totalCnt - successCnt > failCnt) {
                failCnt = totalCnt - successCnt;
            }
        }

        // Runs after the paging loop whether it finished or failed, so the staging rows are gone
        // afterwards in both cases.
        DB.execute(DBRoute.of("epm"), "truncate table " + di.getTableName());
        log.info("清空临时表:" + di.getTableName());

        log.info("同步数据总数：" + MapUtils.getInteger(callbackMap, "total_count") + ", 成功映射数量：" + successCnt + "失败数量：" + failCnt);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("modifydatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        if (pageError != null) {
            throw pageError;
        }
    }

    /**
     * Deletes existing cube data only when the cache holds "1" under this trigger's flag key;
     * otherwise it records "不删除" and returns. The deletion scope starts from the fixed members in
     * the dimension mapping. Per-dimension member lists from the cached filter JSON replace those
     * entries, and metric mapping targets finally replace the metric members.
     */
    private void deleteOldData(long modelId, Long datasetId, Long triggerId, List<DataIntegrationDimMap> dimMapList,
                               List<DataIntegrationMetricMap> metMapList, DynamicObject dymLog) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String isDeleteData = (String) cache.get("dataintegrationinisdeletedata" + triggerId);
        if (!"1".equals(isDeleteData)) {
            dymLog.set("deletedatainfo", ResManager.loadKDString("不删除", "DataIntegrationDataService_16", EB_BUSINESS, new Object[]{}));
            return;
        }
        Set<String> metricMembers = new HashSet<>(16);
        Map<String, Set<String>> memberMap = new HashMap<>(16);
        // Only mappings with a fixed member contribute; the metric dimension's member becomes the
        // metric set, and every other dimension becomes a single-member filter.
        for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
            String dimNumber = dataIntegrationDimMap.getDimtarget();
            String dimmember = dataIntegrationDimMap.getDimmembnum();
            Set<String> memberSet = new HashSet<>(16);
            if (StringUtils.isNotEmpty(dimmember)) {
                memberSet.add(dimmember);
                if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
                    metricMembers = memberSet;
                } else {
                    memberMap.put(dimNumber, memberSet);
                }
            }
        }
        // The cached filter is a JSON object from dimension number to an array of member numbers;
        // an entry here overwrites a dimension that was already filled from the mapping.
        String dataintegrationinFilter = (String) cache.get("dataintegrationinFilter" + triggerId);
        JSONObject jsonObject = JSON.parseObject(dataintegrationinFilter);
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Set<String> memberSet = new HashSet<>(16);
            String dimNumber = entry.getKey();
            JSONArray memberArray = (JSONArray) entry.getValue();
            List<String> members = JSONObject.parseArray(memberArray.toJSONString(), String.class);
            memberSet.addAll(members);
            if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
                metricMembers = memberSet;
            } else {
                memberMap.put(dimNumber, memberSet);
            }
        }
        // When metric mappings exist, their targets become the metric scope regardless of what the
        // mapping or the filter gave.
        if (!metMapList.isEmpty()) {
            metricMembers = metMapList.stream().map(DataIntegrationMetricMap::getMetrictarget).collect(Collectors.toSet());
        }
        String loginIp = RequestContext.getOrCreate().getLoginIP();
        RequestContext.getOrCreate().setLoginIP(loginIp);
        // Marks the following OLAP deletions in the data audit as data integration events.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataIntegration));
        // One delete call per metric member, each with the same filter over the other dimensions;
        // an empty metric set means nothing is deleted.
        for (String metricMember : metricMembers) {
            ShrekOlapServiceHelper.deleteData(modelId, datasetId, memberMap, metricMember);
        }
        // A copy is used so that adding the metric entry for the log message leaves memberMap
        // unchanged.
        Map<String, Set<String>> deleteMemberMap = new HashMap<>(memberMap);
        deleteMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricMembers);
        dymLog.set("deletedatainfo", ResManager.loadResFormat("删除条件：%1", "DataIntegrationDataService_12", EB_BUSINESS, new Object[]{JSON.toJSONString(deleteMemberMap)}));
    }

    /**
     * Returns the name of the first schema property flagged as primary key, or an empty string
     * when none is flagged.
     */
    private String getPrimaryKey(DynamicObjectCollection properties) {
        for (DynamicObject prop : properties) {
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                return prop.getString("prop_name");
            }
        }
        return "";
    }

    /**
     * Resolves the business model that owns the dataset and saves the cells in one request.
     * IGNORE_PERM_SAVE is set to true on the request. Any failure from the OLAP call is logged and
     * rethrown as a KDBizException that carries the original message.
     */
    private void saveToOlap(DataIntegration di, Long modifierId, List<IKDCell> cells) {
        Long busModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(di.getDatasetid());
        IKDOlapRequest request = KDOlapRequestUtils.of(modifierId, di.getModelid(), busModelId, di.getDatasetid(), cells);
        request.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        try {
            new OlapServiceCaller().save(request);
        } catch (Exception e) {
            log.error("数据集成：调用olap接口失败", e);
            throw new KDBizException(ResManager.loadResFormat("调用olap接口失败:%1", "DataIntegrationDataService_1", EB_BUSINESS, new Object[]{e.getMessage()}));
        }
    }

    /**
     * Rejects a null or zero trigger id. It then queries enabled (status "1") input schemes bound
     * to that trigger. The first match is reloaded as a full object so that its dimension and
     * metric mapping entries are present.
     */
    private DynamicObject getDataIntegration(Long triggerId) {
        if (triggerId == null || triggerId == 0) {
            log.info("启动方案为空，不处理转换" + triggerId);
            throw new KDBizException(ResManager.loadResFormat("启动方案为空，不处理转换:%1", "DataIntegrationDataService_2",
                    "epm-eb-business", new Object[]{triggerId}));
        }

        QFBuilder qbDi = new QFBuilder();
        qbDi.add(new QFilter("triggerid", "=", triggerId));
        qbDi.add(new QFilter("status", "=", "1"));
        qbDi.add(new QFilter("type", "=", "input"));
        DynamicObject[] diCol = BusinessDataServiceHelper.load("eb_integration", "id,number,name,type,status,modelid,datasetid",
                qbDi.toArrays());
        if (diCol == null || diCol.length < 1) {
            log.info("匹配不到对应的预算系统集成映射方案" + triggerId);
            throw new KDBizException(ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1",
                    "DataIntegrationDataService_3", "epm-eb-business", new Object[]{triggerId}));
        }
        return BusinessDataServiceHelper.loadSingle(diCol[0].getLong("id"), "eb_integration");
    }

    /**
     * Builds, for each dimension of the dataset, a map from member number to leaf member, read
     * through that dimension's view; duplicate numbers keep the first member. The account
     * dimension's entry is then replaced by the dataset's account list, and that toMap throws on
     * duplicate account numbers.
     */
    private Map<String, Map<String, Member>> buildTarDimMemberMap(DataIntegration di, List<DataIntegrationDimMap> dimMapList) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(di.getDatasetid());
        Map<String, Long> viewMap = dimensions.stream()
                .collect(Collectors.toMap(Dimension::getNumber, Dimension::getViewId));

        Map<String, Map<String, Member>> tarDimMemberMap = Maps.newHashMapWithExpectedSize(30);
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            List<Member> dimMembers = cacheHelper.getMembers((viewMap.get(number)), number);
            List<Member> members = dimMembers.stream().filter(Member::isLeaf).collect(Collectors.toList());
            Map<String, Member> memMap = members.stream().collect(Collectors.toMap(Member::getNumber, e -> e, (v1, v2) -> v1));
            tarDimMemberMap.put(number, memMap);
        }
        List<Member> accMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(Collections.singletonList(di.getDatasetid()));
        Map<String, Member> accMemMap = accMembers.stream().collect(Collectors.toMap(Member::getNumber, e -> e));
        String accNumber = SysDimensionEnum.Account.getNumber();
        tarDimMemberMap.put(accNumber, accMemMap);
        return tarDimMemberMap;
    }

    /**
     * Loads enabled (fstate '1') rows of every referenced member mapping table in one query and
     * groups them by mapping id. When useTargetToKey is set, the key is the target number;
     * otherwise it is the source number. When useName is set, the value is the opposite side's
     * name rather than its number. For example, a row with source A01 and target 1001 gives
     * {A01→1001}, or {1001→A01} with target keys. Duplicate keys keep the first row, and an empty
     * id set returns an empty map without a query.
     */
    public Map<Long, Map<String, String>> buildDimMemberMapperMap(List<DataIntegrationDimMap> dimMapList, boolean useTargetToKey, boolean useName) {
        Map<Long, Map<String, String>> dimMemberMapperMap = Maps.newHashMapWithExpectedSize(30);
        Set<Long> memberMapIds = dimMapList.stream().filter(e -> e.getDimmembmapid() != null && e.getDimmembmapid() > 0).map(DataIntegrationDimMap::getDimmembmapid).collect(Collectors.toSet());
        if (!memberMapIds.isEmpty()) {
            String sql = "select fid,fentryid,fsourcenumber,fsourcename,faimnumber,faimname " +
                    " from t_eb_integration_mapval where fid in (" +
                    memberMapIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ") and fstate='1' ";
            List<DataIntegrationMemberMapEntity> dimMemberMapperList = new ArrayList<>(10);
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    DataIntegrationMemberMapEntity obj = new DataIntegrationMemberMapEntity();
                    obj.setId(next.getLong("fid"));
                    obj.setEntryId(next.getLong("fentryid"));
                    obj.setSourcenumber(next.getString("fsourcenumber"));
                    obj.setSourcename(next.getString("fsourcename"));
                    obj.setAimnumber(next.getString("faimnumber"));
                    obj.setAimname(next.getString("faimname"));
                    dimMemberMapperList.add(obj);
                }
            }
            Map<Long, List<DataIntegrationMemberMapEntity>> groupMap = dimMemberMapperList.stream().collect(Collectors.groupingBy(DataIntegrationMemberMapEntity::getId));
            for (Map.Entry<Long, List<DataIntegrationMemberMapEntity>> entry : groupMap.entrySet()) {
                if (useTargetToKey) {
                    if (useName) {
                        dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream()
                                .collect(Collectors.toMap(DataIntegrationMemberMapEntity::getAimnumber, DataIntegrationMemberMapEntity::getSourcename, (v1, v2) -> v1)));
                    } else {
                        dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream()
                                .collect(Collectors.toMap(DataIntegrationMemberMapEntity::getAimnumber, DataIntegrationMemberMapEntity::getSourcenumber, (v1, v2) -> v1)));
                    }
                } else {
                    if (useName) {
                        dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream()
                                .collect(Collectors.toMap(DataIntegrationMemberMapEntity::getSourcenumber, DataIntegrationMemberMapEntity::getAimname, (v1, v2) -> v1)));
                    } else {
                        dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream()
                                .collect(Collectors.toMap(DataIntegrationMemberMapEntity::getSourcenumber, DataIntegrationMemberMapEntity::getAimnumber, (v1, v2) -> v1)));
                    }
                }
            }
        }
        return dimMemberMapperMap;
    }

    /**
     * Reads one page of at most pageSize rows after skipping offset rows, ordered ascending by
     * orderField. Every column value is read as a string into a map keyed by the column names from
     * DB.getColumnNames.
     */
    private List<Map<String, String>> listPage(String tableName, List<String> columnNames, int offset, int pageSize, String primaryKey) {
        String field = String.join(",", columnNames);
        String orderField = primaryKey;
        if (StringUtils.isBlank(primaryKey)) {
            orderField = columnNames.get(0);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(pageSize).append(",").append(offset).append(" ").append(field).append(" from ").append(tableName).append(" order by ").append(orderField).append(" ASC");
        return DB.query(DBRoute.of("epm"), sql.toString(), rs -> {
            List<Map<String, String>> dataList = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, String> row = Maps.newHashMapWithExpectedSize(30);
                for (String column : columnNames) {
                    row.put(column, rs.getString(column));
                }
                dataList.add(row);
            }
            return dataList;
        });
    }

    /**
     * Converts a page of rows into cells whose member numbers follow the order of the dataset's
     * dimension list. A row whose value matches no member is written to the failure detail log and
     * produces no cell. A dimension without any mapping throws and aborts the whole page.
     * metricPos holds the metric dimension's index in multiple-metric mode; it is later replaced
     * by each mapped metric.
     */
    private List<IKDCell> convertToCell(List<Map<String, String>> datas, DataIntegration di,
                                        Map<String, DataIntegrationDimMap> tarDimMapperMap,
                                        Map<String, Map<String, Member>> tarDimMemberMap,
                                        Map<Long, Map<String, String>> srcDimMemberMapperMap,
                                        Map<Long, Map<String, String>> tarDimMemberMapperMap,
                                        List<DataIntegrationMetricMap> metMapList, Long logId) {
        List<IKDCell> cells = new ArrayList<>(datas.size());
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = cacheHelper.getDimensionList(di.getDatasetid());
        int metricPos = -1;
        List<DynamicObject> logdetList = new ArrayList<>(cells.size());
        for (Map<String, String> row : datas) {
            // Failure details are saved in batches once more than 500 are pending, so at most 501
            // are held before a flush.
            if (logdetList.size() > 500) {
                SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
                logdetList.clear();
            }
            List<String> memberNumberList = new ArrayList<>(10);
            boolean isMatch = Boolean.TRUE;
            String errMsg = "";

            Member metricMember = null;

            for (int i = 0; i < dimensionList.size(); i++) {
                kd.epm.eb.common.cache.impl.Dimension dimension = dimensionList.get(i);
                String tarDimnumber = dimension.getNumber();
                if (DataIntegrationMetricType.MUTIPLE.getCode().equals(di.getSrcmetrictype())
                        && SysDimensionEnum.Metric.getNumber().equals(tarDimnumber)) {
                    // placeholder, replaced by each mapped metric in mutipleMetricConvert
                    metricPos = i;
                    memberNumberList.add("metric wait for replace");
                } else {
                    DataIntegrationDimMap dimMapper = tarDimMapperMap.get(tarDimnumber);
                    if (dimMapper == null) {
                        throw new KDBizException(ResManager.loadKDString("体系维度有变动，请重新配置维度映射",
                                "DataIntegrationDataService_4", EB_BUSINESS, new Object[0]));
                    }
                    // A blank source field means the dimension takes the mapping's fixed member
                    // for every row.
                    String field = dimMapper.getDimsource();
                    String memberNumber;
                    if (StringUtils.isBlank(field)) {
                        memberNumber = dimMapper.getDimmembnum();
                    } else {
                        String sourceVal = getFieldValue(row, field);
                        // The member mapping table is tried first; a blank result falls through to
                        // the checks below.
                        memberNumber = getConfigNumber(srcDimMemberMapperMap, dimMapper, sourceVal);
                        if (StringUtils.isBlank(memberNumber)) {
                            Map<String, String> tarMemberMap = tarDimMemberMapperMap.get(dimMapper.getDimmembmapid());

                            // A value that appears as a target in the member mapping table, but
                            // was not matched as a source, is rejected rather than used as a
                            // target number directly.
                            if (tarMemberMap != null && tarMemberMap.containsKey(sourceVal)) {
                                String msg = ResManager.loadResFormat("维度成员没有匹配上,目标维度：%1,源字段值：%2", "DataIntegrationDataService_5", EB_BUSINESS,
                                        new Object[]{tarDimnumber, sourceVal});
                                log.info(msg);
                                errMsg = msg;
                                isMatch = Boolean.FALSE;
                                break;
                            }
                            // Otherwise the raw value is accepted only if it is a member number in
                            // the target dimension's map, which holds leaf members except for the
                            // account dimension.
                            Map<String, Member> dimAllmemberMap = tarDimMemberMap.get(tarDimnumber);
                            if (!dimAllmemberMap.containsKey(sourceVal)) {
                                String msg = ResManager.loadResFormat("维度成员没有匹配上,目标维度：%1,源字段值：%2", "DataIntegrationDataService_5", EB_BUSINESS,
                                        new Object[]{tarDimnumber, sourceVal});
                                log.info(msg);
                                errMsg = msg;
                                isMatch = Boolean.FALSE;
                                break;
                            }
                            memberNumber = sourceVal;
                        }
                    }
                    // The single-metric path needs the metric member to learn the value's data
                    // type.
                    if (SysDimensionEnum.Metric.getNumber().equals(tarDimnumber)) {
                        metricMember = cacheHelper.getMember(tarDimnumber, memberNumber);
                    }
                    memberNumberList.add(memberNumber);
                }

            }
            // The break leaves memberNumberList incomplete, so the row is logged as failed and no
            // cell is built for it.
            if (!isMatch) {
                log.info("数据成员映射失败：" + errMsg + JSON.toJSONString(row));
                logdetList.add(getLogDetail(di, logId, errMsg, row));
                continue;
            }
            String[] members = memberNumberList.toArray(new String[memberNumberList.size()]);

            // A metric conversion error drops only this row; it is not rethrown, and the missing
            // cells make the caller count the row as a failure.
            try {
                List<IKDCell> metricCell = metricMapper(di, metMapList, metricPos, row, members, metricMember);
                cells.addAll(metricCell);
            } catch (Exception e) {
                log.error("度量映射失败," + JSON.toJSONString(row), e);
                logdetList.add(getLogDetail(di, logId, ResManager.loadResFormat("度量映射失败 %1", "DataIntegrationDataService_7", EB_BUSINESS,
                        new Object[]{e.getMessage()}), row));
            }

        }
        // Saves the remaining failure details that did not reach a full batch.
        if (!logdetList.isEmpty()) {
            SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
            logdetList.clear();
        }
        return cells;
    }

    /**
     * fieldStr may list several comma-separated fields. Each is prefixed with "f" and looked up as
     * given, then in lower case, then in upper case, and the first non-blank value wins. For
     * example, "Amount,Qty" tries fAmount, famount, FAMOUNT and then the Qty forms. The method
     * returns an empty string when none has a value.
     */
    private String getFieldValue(Map<String, String> row, String fieldStr) {
        String[] fieldArr = StringUtils.split(fieldStr, ",");
        for (String field : fieldArr) {
            field = "f" + field;
            String value = row.get(field);
            if (StringUtils.isBlank(value)) {
                value = row.get(field.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
            }
            if (StringUtils.isBlank(value)) {
                continue;
            } else {
                return value;
            }
        }
        return "";
    }

    /**
     * In single-metric mode it reads the scheme's value field and builds one cell from the
     * members. Otherwise it delegates to mutipleMetricConvert. A blank or unconvertible value
     * throws a KDBizException, which convertToCell records against the row.
     */
    private List<IKDCell> metricMapper(DataIntegration di, List<DataIntegrationMetricMap> metMapList,
                                       int metricPos, Map<String, String> row, String[] members, Member metricMember) {
        List<IKDCell> cells = new ArrayList<>(10);
        if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) {
            String valueField = di.getSrcsinglemetric();
            String value = getFieldValue(row, valueField);
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", EB_BUSINESS, new Object[0]));
            }
            IKDCell cell = KDCell.of(members);

            // Dates become OA date numbers and text is kept as is. Enumeration values are checked
            // against the metric's entries, and every other type is parsed as a BigDecimal.
            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
            if (DataTypeEnum.DATETP == typeEnum) {
                try {
                    Date date = DateUtils.parseDate(value, FORMATS);
                    cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadResFormat("日期转换出错:%1", "DataIntegrationDataService_9", EB_BUSINESS, new Object[]{value}));
                }
            } else if (DataTypeEnum.TXT == typeEnum) {
                cell.setValue(KDValue.valueOf(value));
            } else if (DataTypeEnum.ENUMTP == typeEnum) {
                Long metricMemberId = metricMember.getId();
                Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
                if (enumMap == null) {
                    DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                    DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                    enumMap = enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
                    metricEnumMap.put(metricMemberId, enumMap);
                }
                // The value is first read as an enumeration number and stored as its name, and a
                // value equal to an existing name is accepted as is. For example, with entries
                // {"1"→"Yes"}, both "1" and "Yes" store "Yes", while "2" throws.
                String enumname = enumMap.get(value);
                if (enumname != null) {
                    cell.setValue(KDValue.valueOf(enumMap.get(value)));
                } else if (enumMap.containsValue(value)) {
                    cell.setValue(KDValue.valueOf(value));
                } else {
                    throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内", "DataIntegrationDataService_11", EB_BUSINESS, new Object[]{value}));
                }
            } else {
                try {
                    cell.setValue(KDValue.valueOf(new BigDecimal(value)));
                } catch (NumberFormatException e) {
                    throw new KDBizException(ResManager.loadResFormat("数值转换出错:%1", "DataIntegrationDataService_8", EB_BUSINESS, new Object[]{value}));
                }
            }
            cells.add(cell);
        } else {
            List<IKDCell> metricCells = mutipleMetricConvert(di, metMapList, metricPos, row, members);
            cells.addAll(metricCells);
        }
        return cells;
    }

    /**
     * Returns the mapped target number only when the dimension has a member mapping that contains
     * sourceVal as a source number. In every other case it returns an empty string, which makes
     * convertToCell fall back to direct lookup.
     */
    private String getConfigNumber(Map<Long, Map<String, String>> srcDimMemberMapperMap, DataIntegrationDimMap dimMapper, String sourceVal) {
        if (dimMapper.getDimmembmapid() != null && dimMapper.getDimmembmapid() > 0) {
            Map<String, String> memberMap = srcDimMemberMapperMap.get(dimMapper.getDimmembmapid());
            if (memberMap != null && memberMap.containsKey(sourceVal)) {
                return memberMap.get(sourceVal);
            } else {
                log.info("成员映射方案没有匹配上");
            }
        }
        return "";
    }

    /**
     * Builds one cell per metric mapping from this row, each with its own metric target and value
     * column. The value column is a single field prefixed with "f" and looked up in exact, lower
     * and upper case. Cells are returned only after every mapping converts, so one blank or bad
     * value throws and discards the row's other cells too.
     */
    private List<IKDCell> mutipleMetricConvert(DataIntegration di, List<DataIntegrationMetricMap> metMapList,
                                               int metricPos, Map<String, String> row, String[] members) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        List<IKDCell> metricCells = new ArrayList<>(metMapList.size());
        for (DataIntegrationMetricMap metricMap : metMapList) {
            // The shared member array is cloned so that writing this metric into the placeholder
            // slot does not leak into the other cells.
            String[] mems = ArrayUtils.clone(members);
            mems[metricPos] = metricMap.getMetrictarget();
            String valueField = metricMap.getMetricsource();
            valueField = "f" + valueField;
            String value = row.get(valueField);
            if (StringUtils.isBlank(value)) {
                value = row.get(valueField.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(valueField.toUpperCase());
            }
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", EB_BUSINESS, new Object[0]));
            }
            IKDCell cell = KDCell.of(mems);
            // The data type comes from the target metric member, so each mapped metric is
            // converted by its own type.
            Member metricMember = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricMap.getMetrictarget());
            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
            if (DataTypeEnum.DATETP == typeEnum) {
                try {
                    Date date = DateUtils.parseDate(value, FORMATS);
                    cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadResFormat("日期转换出错:%1", "DataIntegrationDataService_9", EB_BUSINESS, new Object[]{value}));
                }
            } else if (DataTypeEnum.TXT == typeEnum) {
                cell.setValue(KDValue.valueOf(value));
            } else if (DataTypeEnum.ENUMTP == typeEnum) {
                Long metricMemberId = metricMember.getId();
                Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
                if (enumMap == null) {
                    DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                    DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                    enumMap = enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
                    metricEnumMap.put(metricMemberId, enumMap);
                }
                String enumname = enumMap.get(value);
                if (enumname != null) {
                    cell.setValue(KDValue.valueOf(enumMap.get(value)));
                } else if (enumMap.containsValue(value)) {
                    cell.setValue(KDValue.valueOf(value));
                } else {
                    throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内", "DataIntegrationDataService_11", EB_BUSINESS, new Object[]{value}));
                }
            } else {
                try {
                    cell.setValue(KDValue.valueOf(new BigDecimal(value)));
                } catch (NumberFormatException e) {
                    throw new KDBizException(ResManager.loadResFormat("数值转换出错:%1", "DataIntegrationDataService_8", EB_BUSINESS, new Object[]{value}));
                }
            }
            metricCells.add(cell);
        }
        return metricCells;
    }

    /**
     * Builds an unsaved failure detail linked to the scheme and the run's log record. The message
     * is cut to its first 99 characters and the raw row is stored as JSON. The id is set here from
     * the global id generator.
     */
    private DynamicObject getLogDetail(DataIntegration di, Long logId, String failMsg, Map<String, String> data) {
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
        logDetail.set("integration", di.getId());
        logDetail.set("logid", logId);
        if (failMsg.length() > 99) {
            failMsg = failMsg.substring(0, 99);
        }
        logDetail.set("failmsg", failMsg);
        logDetail.set("datajson", JSON.toJSONString(data));
        logDetail.set("createdatefield", new Date());
        logDetail.set("id", GlobalIdUtil.genGlobalLongId());
        return logDetail;
    }
}
