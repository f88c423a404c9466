/*
 * Exports cube data through a middle table. syncData reloads the output scheme and builds an OLAP
 * query filtered per dimension, using either the given members or all leaf members of the dataset
 * view. Each money cell with a value becomes a row holding a primary key, the mapped dimension
 * fields and the metric. syncData then truncates the middle table, batch-inserts the rows, runs
 * the integration trigger through executeTrigger, and truncates the table again whatever the
 * outcome.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据集成输出：按过滤条件取多维数据集的明细数据，按维度映射与成员映射写入方案的中间表，再执行集成云启动方案复制到目标集成对象。
 */
public class DataIntegrationOutService {
    private static final Log log = LogFactory.getLog(DataIntegrationOutService.class);

    private static final String EB_BUSINESS = "epm-eb-business";
    /**
     * Only this measure is queried, so the metric column always holds the money value.
     */
    private static final String MEASURE_MONEY = "FMONEY";

    private static class InnerClass {
        private static DataIntegrationOutService instance = new DataIntegrationOutService();
    }

    public static DataIntegrationOutService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationOutService() {
    }

    /**
     * @param diDy 输出方案（按id重新加载）
     * @param paramMap 维度编码 -> 过滤成员；未给出的维度取数据集视图下的全部明细成员
     */
    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {
        // The scheme is reloaded by id, so the mapping entries and referenced ids come from stored
        // data rather than from the object passed in.
        diDy = BusinessDataServiceHelper.loadSingle(diDy.getLong("id"), "eb_integration");
        long modelId = diDy.getLong("modelid.id");
        long datasetId = diDy.getLong("datasetid.id");
        String tableName = diDy.getString("tablename");
        String metricField = diDy.getString("srcsinglemetric");
        String pkField = diDy.getString("pkfield");
        if (StringUtils.isBlank(tableName)) {
            throw new KDBizException(ResManager.loadKDString("输出方案没有中间表，请重新保存方案。", "DataIntegrationOutService_0", EB_BUSINESS));
        }
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(diDy.getDynamicObjectCollection("dimmapentity"));
        // 成员映射：预算成员编码(aim) -> 外部编码(source)
        Map<Long, Map<String, String>> memberMapper = DataIntegrationDataService.getInstance().buildDimMemberMapperMap(dimMapList, Boolean.TRUE, false);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dims = modelCache.getDimensionNums(datasetId);
        // Maps each dimension number to the dataset's view id, so default members come from the
        // view the dataset uses.
        Map<String, Long> viewMap = new HashMap<>(16);
        for (kd.epm.eb.common.model.Dimension dimension : DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId)) {
            viewMap.put(dimension.getNumber(), dimension.getViewId());
        }
        SelectCommandInfo command = new SelectCommandInfo();
        for (String dim : dims) {
            Set<String> numbers = new LinkedHashSet<>(16);
            List<Member> members = paramMap == null ? null : paramMap.get(dim);
            // With no filter members for a dimension, all leaf members of its view are used; given
            // members are used as they are, leaf or not. Duplicates collapse in the LinkedHashSet.
            if (members == null || members.isEmpty()) {
                Dimension dimension = modelCache.getDimension(dim);
                members = dimension == null ? new ArrayList<>(0) : dimension.getAllMembers(viewMap.get(dim));
                for (Member member : members) {
                    if (member.isLeaf()) {
                        numbers.add(member.getNumber());
                    }
                }
            } else {
                for (Member member : members) {
                    numbers.add(member.getNumber());
                }
            }
            // If any dimension ends up with no members, the sync stops after a warning: nothing is
            // queried, the table is not truncated and the trigger does not run.
            if (numbers.isEmpty()) {
                log.warn("数据集成输出：维度没有成员 " + dim);
                return;
            }
            command.addFilter(dim, numbers.toArray(new String[0]));
        }
        command.addMeasures(MEASURE_MONEY);
        command.setDimensions(Arrays.asList(dims));
        // The code below reads each cell's member numbers by a dimension's index in dims, so it
        // relies on the cell numbers following that order.
        List<IKDCell> cells = new OlapServiceCaller().query(KDOlapRequestUtils.of(modelId, datasetId, command, true));

        // 中间表的列：主键、各映射字段、度量值
        List<String> columns = new ArrayList<>(16);
        // Column order is the primary key first, then each distinct target field in mapping order,
        // then the metric field. A duplicate target appears only once, and the insert parameters
        // follow this order.
        if (StringUtils.isNotBlank(pkField)) {
            columns.add(pkField);
        }
        for (DataIntegrationDimMap dimMap : dimMapList) {
            if (StringUtils.isNotBlank(dimMap.getDimtarget()) && !columns.contains(dimMap.getDimtarget())) {
                columns.add(dimMap.getDimtarget());
            }
        }
        if (StringUtils.isNotBlank(metricField) && !columns.contains(metricField)) {
            columns.add(metricField);
        }
        List<String> dimList = Arrays.asList(dims);
        List<Object[]> rows = new ArrayList<>(cells == null ? 0 : cells.size());
        if (cells != null) {
            for (IKDCell cell : cells) {
                // Cells without a value are skipped, so empty intersections produce no rows.
                if (cell.getValue() == null || cell.getValue().getValue() == null) {
                    continue;
                }
                String[] numbers = cell.getMeta().getNumber();
                Map<String, Object> row = new LinkedHashMap<>(columns.size());
                for (DataIntegrationDimMap dimMap : dimMapList) {
                    String field = dimMap.getDimtarget();
                    if (StringUtils.isBlank(field)) {
                        continue;
                    }
                    String value;
                    // Gives the index of the source dimension in dims, or -1 when no source is set
                    // or the source is not in the dataset.
                    int index = StringUtils.isBlank(dimMap.getDimsource()) ? -1 : dimList.indexOf(dimMap.getDimsource());
                    if (index >= 0 && index < numbers.length) {
                        value = numbers[index];
                        // Looks up the member mapping for this entry; a number not found in the
                        // mapper passes through unchanged.
                        Map<String, String> mapper = memberMapper.get(dimMap.getDimmembmapid());
                        if (mapper != null && mapper.containsKey(value)) {
                            value = mapper.get(value);
                        }
                    } else {
                        // 未选源维度的行写入指定成员
                        value = dimMap.getDimmembnum();
                    }
                    // When two mappings share a target field, the later mapping's value overwrites
                    // the earlier one in this row.
                    row.put(field, value);
                }
                if (StringUtils.isNotBlank(pkField)) {
                    // A fresh global id for each row serves as its primary key value.
                    row.put(pkField, String.valueOf(DB.genGlobalLongId()));
                }
                if (StringUtils.isNotBlank(metricField)) {
                    row.put(metricField, cell.getValue().getValue().toString());
                }
                // Values are copied in column order; a column with no value in the row map stays
                // null.
                Object[] params = new Object[columns.size()];
                for (int i = 0; i < params.length; i++) {
                    params[i] = row.get(columns.get(i));
                }
                rows.add(params);
            }
        }
        log.info("数据集成输出：取数 " + rows.size() + " 行，写入中间表 " + tableName);

        DBRoute route = DBRoute.of("epm");
        // The table is cleared before loading so rows from an earlier run do not reach the
        // trigger. The finally block clears it again even when the insert or the trigger throws.
        DB.execute(route, "truncate table " + tableName);
        try {
            if (!rows.isEmpty()) {
                // The table and column names are placed directly in the SQL text; only the values
                // are bound as parameters.
                StringBuilder sql = new StringBuilder("insert into ").append(tableName).append(" (")
                        .append(String.join(",", columns)).append(") values (");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                }
                sql.append(")");
                DB.executeBatch(route, sql.toString(), rows);
            }
            executeTrigger(diDy.getLong("triggerid.id"));
        } finally {
            DB.execute(route, "truncate table " + tableName);
        }
    }

    /** 执行启动方案（中间表 -> 目标集成对象），失败时抛出集成云返回的信息。 */
    private void executeTrigger(long triggerId) {
        // A missing trigger stops the export with an error; the caller's finally block still
        // truncates the middle table.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        if (trigger == null) {
            throw new KDBizException(ResManager.loadKDString("集成云启动方案被删除", "DataIntegrationOutService_1", EB_BUSINESS));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "ISCDataCopyService", "syncExecute", new Object[]{trigger.getString("number"), new HashMap<String, Object>(0)});
        log.info("执行启动方案返回结果：" + JSON.toJSONString(resMap));
        // A result with no success entry, or with success false, throws with the returned msg,
        // which may be null.
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (success == null || !success) {
            String errorMsg = MapUtils.getString(resMap, "msg");
            throw new KDBizException(ResManager.loadResFormat("执行输出方案失败:%1", "DataIntegrationOutService_2", EB_BUSINESS, errorMsg));
        }
    }
}
