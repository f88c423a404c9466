/*
 * Builds the initial rows of an apply bill entry grid by reading values from the OLAP cube of the
 * template's data set. getApplyBillInitData validates its input and keeps only the widest input
 * rows. It then turns the template and rows into member filters and runs one OLAP get per pulled
 * measure column. Non-zero cell values are merged into rows keyed by their member numbers joined
 * with "!". The private helpers each derive one lookup map or set from the template, the model
 * cache or the input rows. The shared singleton keeps no per-call state.
 */
package kd.epm.eb.business.applybill.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * 提报单帮助类
 */
public class ApplyBillServiceHelper {
    /**
     * Only static fields exist, so every caller can share this instance without any call affecting
     * another.
     */
    private static final ApplyBillServiceHelper instance = new ApplyBillServiceHelper();

    public static ApplyBillServiceHelper getInstance() {
        return instance;
    }

    private static final Log logger = LogFactory.getLog(ApplyBillServiceHelper.class);

    /**
     * 获得提报单分录模板初始化数据
     * @param modelId 模型id
     * @param templateConfigModel 提报单分录模板配置模型
     * @param rowDimLists 维度行数据
     */
    public List<Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig templateConfigModel, List<Map<String, String>> rowDimLists) {
        // Every timing logged below is measured from this point, so the logged values are
        // cumulative, not per step.
        long startTime = System.currentTimeMillis();
        // 验证参数是否正确
        paramsValidator(modelId, templateConfigModel, rowDimLists);
        // 过滤行数据
        rowDimLists = filterRowDimLists(rowDimLists);
        // Keyed by rowKey, so cells from different measure columns that hit the same member
        // combination merge into one output row.
        Map<String, Map<String, Object>> returnDatas = new HashMap<>(16);
        // After filtering, the list is empty only when the input was empty, because a non-empty
        // list always has at least one row of maximum size.
        if (rowDimLists.size() == 0) {
            return new ArrayList<>(returnDatas.values());
        }

        // 获取模型缓存对象
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 取模板中所用data set
        long datasetId = templateConfigModel.getDatasetId();
        // 通过data set,获取模板中所用业务模型id
        Long busModelid = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(datasetId);
        // 业务模型关联的视图信息
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(busModelid);

        // 提前从数据中提取所有的维度number,指标值将作为一行数据，维度number既为维度唯一标识，现筛选出所有的维度number
        // 行维度number及维度下选中的成员number
        Map<String, Set<String>> rowDimMap = getRowDimMap(rowDimLists, modelCacheHelper, templateConfigModel, busModelid);
        // 将维度number转换为按data set下指标排序的集合
        Map<String, Integer> dimNumber2IndexMap = getDimNumber2IndexMap(modelCacheHelper.getDimensionList(datasetId), new HashSet<>(rowDimMap.keySet()));
        // 将维度number转换为key方便赋值
        Map<String, String> dimNum2keyMap = getDimNum2keyMap(modelCacheHelper, templateConfigModel);
        // 如果几个维度拼接起来不在这些集合里，则不需要
        Set<String> dimRelationship = getDimRelationship(rowDimLists, dimNumber2IndexMap);

        // 获得模板中所有隐藏维度number以及选中的成员number信息
        Map<String, String> hiddenDim2MemMap = templateConfigModel.getHiddenDimMemMap().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> modelCacheHelper.getMember(e.getKey(), e.getValue()).getNumber()));
        // 从中间数据模型拉取取值的度量列
        List<BaseColumn> measureColumnList = templateConfigModel.getEntryColumns().stream().filter(c -> c.getIspullfrommodel() && "h".equals(c.getCategory()) && c instanceof MeasureColumn).collect(Collectors.toList());

        //计数
        int i = 1;
        // 存起来，后面需要根据这些值才能赋值
        Set<String> paramNumbers = rowDimLists.get(0).keySet();
        // 从模型中查数
        measureColumnList_label:
        for (BaseColumn baseColumn : measureColumnList) {
            // 先找出指标的key，后面添加到map里
            String valueKey = baseColumn.getKey();
            // A fresh command per measure column keeps the filters of one column from leaking into
            // the next, and lets a skipped column discard the filters it had already added.
            SelectCommandInfo queryInfo = getSelectCommandInfo(modelId, datasetId);
            // 取出度量与值的拾取维度关系
            List<DataMapDimension> dataMapDimensions = ((MeasureColumn) baseColumn).getDataMapDimensions();
            for (DataMapDimension data : dataMapDimensions) {
                // 获取维度number
                String dimNumber = modelCacheHelper.getDimension(data.getDimensionId()).getNumber();
                // 获取维度对应的成员
                Member dimMember = modelCacheHelper.getMember(dimNumber, viewsByBusModel.get(dimNumber), data.getDimensionRememberId());
                // 要求成员必须是明细成员，不是就直接换下一度量列
                String memNumber = dimMember.getNumber();
                // One non-leaf data map member rejects the whole column, and the labelled continue
                // moves on to the next measure column.
                if (!dimMember.isLeaf()) continue measureColumnList_label;
                queryInfo.addFilter(dimNumber, new String[]{memNumber});
            }
            // 将隐藏的维度放到filter中
            for (Map.Entry<String, String> entry : hiddenDim2MemMap.entrySet()) {
                queryInfo.addFilter(entry.getKey(), new String[]{entry.getValue()});
            }
            // 将行维度添加到filter中
            for (Map.Entry<String, Set<String>> entry : rowDimMap.entrySet()) {
                // Each row dimension is filtered on every member collected for it, including the
                // all-leaves sets that getRowDimMap fills in for dimensions the caller did not
                // send.
                queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
            // 如果filter中的维度少于data set中维度，可能会查到大量数据，跳过该度量列
            if (queryInfo.getFilter().size() < queryInfo.getDimensions().size()) continue;
            // Reaching here means the filter has at least as many dimensions as the data set, so
            // the query cannot run unbounded over some dimension.
            logger.info("initData: " + queryInfo.toString());
            // olap command GET
            OlapCommandInfo[] olapCommandInfos = {OlapCommandInfo.of(null, queryInfo)};
            IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper,
                    modelId,
                    busModelid,
                    datasetId,
                    null,
                    olapCommandInfos,
                    null,
                    true);
            long prepare = System.currentTimeMillis();
            logger.info("initData: " + i + " prepare data time is " + (prepare - startTime) + " ms");
            // Each column costs one remote call, so the cost grows with the number of pulled
            // measure columns.
            List<IKDCell> cells = queryOlap(request);
            long query = System.currentTimeMillis();
            logger.info("initData: " + i + " query data time is " + (query - startTime) + " ms");
            for (IKDCell cell : cells) {
                Object value = cell.getValue().getValue();
                // 如果值为null或者0，那么就不需要记录该行数据
                if (value == null || cell.getValue().isDecimal() && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) continue;
                // The command listed every data set dimension in getDimensionList order, and
                // dimNumber2IndexMap stores indexes from that same list to pick each row
                // dimension's member from this array.
                String[] memNumbers = cell.getMeta().getNumber();
                // Maps each row dimension's column key to a member id; the member number itself is
                // used only to build the keys.
                Map<String, Object> data = new HashMap<>(16);
                StringJoiner paramKey = new StringJoiner("!");
                StringJoiner rowKey = new StringJoiner("!");
                // 根据维度返回的值与维度key赋值，后面如果前端有传参，就得对比传参是否一致
                for (Map.Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                    // For example, Entity at index 0 and Account at index 2 with memNumbers
                    // ["E01","X","A01"] give rowKey "E01!A01", in data set order.
                    String memNumber = memNumbers[entry.getValue()];
                    data.put(dimNum2keyMap.get(entry.getKey()), modelCacheHelper.getMember(entry.getKey(), memNumber).getId());
                    // rowKey joins all row dimensions and identifies the output row; paramKey joins only
                    // dimensions sent by the caller and must match a combination from
                    // getDimRelationship.
                    rowKey.add(memNumber);
                    if(paramNumbers.contains(entry.getKey())) {
                        paramKey.add(memNumber);
                    }
                }
                // 如果不在这组里，则跳过
                if(!dimRelationship.contains(paramKey.toString())) continue;
                // The first column to reach a row supplies its dimension map, and later columns
                // only add their values; an existing map is reused because the member ids are the
                // same.
                Map<String, Object> map = returnDatas.computeIfAbsent(rowKey.toString(), v -> data);
                // A second cell with the same rowKey in the same column overwrites the earlier
                // value under valueKey.
                map.put(valueKey, value);
            }
        }
        long end = System.currentTimeMillis();
        logger.info("initData: all time is " + (end - startTime) + " ms");
        // The order of the returned rows follows HashMap iteration and not the input order.
        return new ArrayList<>(returnDatas.values());
    }

    /**
     * 验证参数
     */
    private void paramsValidator(Long modelId, EntryTemplateConfig templateConfigModel, List<Map<String, String>> rowDimLists) {
        // Zero is rejected like null.
        if (modelId == null || modelId == 0) {
            throw new KDBizException("modelId is null or 0.");
        }
        if (templateConfigModel == null) {
            throw new KDBizException("template object is null.");
        }
        // An empty list passes here and is answered by the early return after filtering.
        if (rowDimLists == null) {
            throw new KDBizException("row dimension data is null.");
        }
    }

    /**
     * key dimension number, Set<String> dimension members
     */
    private Map<String, Set<String>> getRowDimMap(List<Map<String, String>> lists, IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfigModel, long busmodelid) {
        // Collects, per input key, the distinct values across all rows; for example, two rows with
        // Entity E01 and E02 give Entity → {E01, E02}.
        Map<String, Set<String>> data = new HashMap<>(16);
        for (Map<String, String> map : lists) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Set<String> set = data.computeIfAbsent(entry.getKey(), d -> new HashSet<>(16));
                set.add(entry.getValue());
            }
        }
        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(busmodelid);
        // 从传过来的维度中找，如果传过来的维度中没有数据（跳行的场景），那么就把所有叶子结点添加进去
        // 这里row就表示行了
        for(BaseColumn c : templateConfigModel.getEntryColumns()) {
            if("h".equals(c.getCategory())) {
                // Zero marks a column that is neither a dimension nor a relation dimension column,
                // so the check below skips it.
                Long dimensionId = 0L;
                if(c instanceof DimensionColumn) {
                    dimensionId = ((DimensionColumn) c).getDimensionId();
                } else if(c instanceof RelationDimensionColumn) {
                    dimensionId = ((RelationDimensionColumn) c).getDimensionId();
                }
                if(dimensionId != 0L) {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionId);
                    String number = dimension.getNumber();
                    // Only dimensions missing from the input get all leaf members; when the
                    // business model maps a view for the dimension, the leaves come from that
                    // view, otherwise from the whole dimension.
                    if(!data.containsKey(number)) {
                        if(viewsByBusModel.containsKey(number)) {
                            data.put(number, dimension.getView(viewsByBusModel.get(number)).getLeafMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        } else {
                            data.put(number, dimension.getLeafMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     *几个维度组合在一起，取前端的数据
     *
     * @param rowDimLists 前端数据
     * @param dimNumber2IndexMap 数据表中维度列 为了使维度有序
     */
    private Set<String> getDimRelationship(List<Map<String, String>> rowDimLists, Map<String, Integer> dimNumber2IndexMap) {
        // Each input row adds one string of its values for dimensions in dimNumber2IndexMap,
        // joined with "!" in that map's order. For example, {Account:A01, Entity:E01} with order
        // Entity, Account gives "E01!A01". Keys outside the map are ignored.
        Set<String> dimRelationship = new HashSet<>(16);
        int size = dimNumber2IndexMap.size();
        // One list is reused for every row and cleared after each join, so no values carry over
        // between rows.
        List<String> memberNumbers = new ArrayList<>(size);
        for(Map<String, String> map : rowDimLists) {
            for(Map.Entry<String, Integer> entry : dimNumber2IndexMap.entrySet()) {
                String memberNumber = map.get(entry.getKey());
                if(memberNumber != null) {
                    memberNumbers.add(memberNumber);
                }
            }
            dimRelationship.add(String.join("!", memberNumbers));
            memberNumbers.clear();
        }
        return dimRelationship;
    }

    /**
     * 获得查询指标和维度命令
     *
     * @param modelId 模型id
     * @param dataSetId 数据集id
     */
    private SelectCommandInfo getSelectCommandInfo(Long modelId, Long dataSetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // data set下所有维度的number
        String[] dims = dimensionList.stream().map(BaseCache::getNumber) .toArray(String[]::new);
        // The command lists every data set dimension and only the money measure, so each cell
        // holds that single measure at one full member combination.
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // 添加维度维度信息
        queryInfo.addDims(dims);
        // 添加指标信息
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return queryInfo;
    }

    /**
     * 将维度number转换为按data set下指标排序的集合
     * @param dimensionList data set下的维度
     * @param rowDimNumbers 前端传入的维度number，且后面还需要修改
     */
    private Map<String, Integer> getDimNumber2IndexMap(List<Dimension> dimensionList, Set<String> rowDimNumbers) {
        // Removing from the set, which the caller passes as a copy, lets the loop stop once every
        // row dimension is found. Numbers not in the data set are never added. For example, data
        // set [Entity, Period, Account] with {Account, Entity} gives Entity→0, Account→2.
        Map<String, Integer> dimNumber2IndexMap = Maps.newLinkedHashMapWithExpectedSize(rowDimNumbers.size());
        for(int i = 0; i < dimensionList.size(); i++) {
            String dimNumber = dimensionList.get(i).getNumber();
            if(rowDimNumbers.size() == 0) {
                break;
            }
            if(rowDimNumbers.remove(dimNumber)) {
                dimNumber2IndexMap.put(dimNumber, i);
            }
        }
        return dimNumber2IndexMap;
    }

    /**
     * 将维度number转换为key，构造成map，方便赋值
     */
    private Map<String, String> getDimNum2keyMap(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfigModel) {
        // 将维度number转换为key方便赋值
        Map<String, String> dimNum2keyMap = new HashMap<>(16);
        // Columns of category "e" are skipped. Dimension columns give their number directly,
        // relation columns through the model cache, and a later column with the same number
        // replaces the earlier key.
        for (BaseColumn b : templateConfigModel.getEntryColumns()) {
            if ("e".equals(b.getCategory())) continue;
            if (b instanceof DimensionColumn) {
                dimNum2keyMap.put(((DimensionColumn) b).getDimNumber(), b.getKey());
            } else if (b instanceof RelationDimensionColumn) {
                dimNum2keyMap.put(modelCacheHelper.getDimension(((RelationDimensionColumn) b).getDimensionId()).getNumber(), b.getKey());
            }
        }
        return dimNum2keyMap;
    }

    /**
     * 查询olap
     */
    private List<IKDCell> queryOlap(IKDOlapRequest request) {
        // Runs the remote OlapService get through the dispatch service and casts its result to a
        // raw list of cells.
        return (List) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get", new Object[]{request});
    }

    /**
     * 过滤行数据
     * <p>得到行维度数量最大的那组数据 过滤行数据</p>
     */
    private List<Map<String, String>> filterRowDimLists(List<Map<String, String>> rowDimLists) {
        // For example, row sizes 3, 2 and 3 give max 3 and keep the two rows of size 3; empty
        // input leaves max at 0 and returns an empty list.
        int max = 0;
        for (Map<String, String> r : rowDimLists) if (r.size() > max) max = r.size();
        int filter = max;
        return rowDimLists.stream().filter(r -> r.size() == filter).collect(Collectors.toList());
    }
}
