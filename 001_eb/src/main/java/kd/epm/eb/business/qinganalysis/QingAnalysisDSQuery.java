/*
 * Reads one page of a Qing analysis data source: the total row count is the product of the member
 * counts of the text-field dimensions, and each configured value field adds one numeric column
 * read from the OLAP cube. The constructor expands and deduplicates the text members and derives
 * that count. query() lets the processor lay out the page's text cells. For each value column it
 * then builds dimension filters, checks read permission, queries the cube, and places each result
 * cell on its page row by key. All cells reach the processor in a single process call at the end.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.business.qinganalysis.processor.IQingAnalysisDSProcessor;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QingAnalysisDSQuery {
    private static final Log log = LogFactory.getLog(QingAnalysisDSQuery.class);

    private final DsDataModel dataModel;

    private final IModelCacheHelper modelCache;

    private final Dataset dataSet;

    private final IQingAnalysisDSProcessor processor;

    private final LinkedHashMap<String, List<Member>> textFieldMemberMap;

    private final long totalCount;

    private final int startRow;

    private final int limit;

    private static final String LOG_TAG = "QingDSQuery";

    public QingAnalysisDSQuery(DsDataModel dataModel,
                               IModelCacheHelper modelCache,
                               Dataset dataSet,
                               IQingAnalysisDSProcessor processor,
                               int startRow,
                               int limit) {
        this.dataModel = dataModel;
        this.modelCache = modelCache;
        this.dataSet = dataSet;
        this.processor = processor;
        // Runs after processor is assigned because partitionTextFieldMember checks the processor's
        // type, and before calcTotalCount, which reads this map.
        this.textFieldMemberMap = partitionTextFieldMember(dataModel, modelCache);
        this.totalCount = this.calcTotalCount();
        // The start row is stored one lower, so 1 becomes 0 and 21 becomes 20, and that value is
        // what buildTextFieldCell receives.
        this.startRow = startRow - 1;
        this.limit = limit;
    }

    public void query() {
        Stopwatch totalWatch = Stopwatch.createStarted();
        log.info("{} start startRow:{} limit:{}", LOG_TAG, startRow, limit);
        // 当前查询所有的隐藏维度及其唯一成员
        Map<String, String> hideDimMemberMap = this.getHideDimMember();
        Map<String, List<Member>> textMemberMap = this.textFieldMemberMap;
        // 根据分页设置上文本内容
        Map<String, Set<String>> pageMemNumberMap = new LinkedHashMap<>(textMemberMap.size());
        List<String> pageMemRowKeyList = new ArrayList<>(limit);
        // Both empty collections are handed to the processor and read afterwards. The row keys in
        // pageMemRowKeyList give each page row its number, and the member sets in pageMemNumberMap
        // become the text-dimension filters of every OLAP query. The left value is the number of
        // text columns, which offsets the value columns.
        Pair<Integer, List<DataCell>> pair = processor.buildTextFieldCell(textMemberMap, pageMemRowKeyList, pageMemNumberMap, startRow, limit);
        int textColCount = pair.getLeft();
        List<DataCell> cellList = pair.getRight();
        log.info("{} buildTextFieldCell cellSize:{} cost:{}ms", LOG_TAG, cellList.size(), totalWatch.elapsed(TimeUnit.MILLISECONDS));
        // 在处理数值量度数据
        Stopwatch subWatch = Stopwatch.createStarted();
        for (int valIndex = 0; valIndex < dataModel.getValueFieldConf().size(); valIndex++) {
            subWatch.reset();
            // 当前数据在最终结果中要写入的列
            int colIndex = textColCount + valIndex;
            // Value columns follow the text columns: with 2 text columns, the value field at
            // valIndex 2 is written to column 4.
            ValueFieldConfigDto configDto = dataModel.getValueFieldConf().get(valIndex);
            // 当前指标数据下层宫格所有唯一值
            Map<String, String> valueDimMemberMap = this.getValueDimMember(configDto);
            // Olap中的查询维度包括 领域 和 隐藏维度 和 指标所在
            List<String> dimNumberList = new ArrayList<>(textMemberMap.keySet());
            // 加上隐藏维度
            dimNumberList.addAll(hideDimMemberMap.keySet());
            // 要加上指标层级维度
            dimNumberList.addAll(valueDimMemberMap.keySet());
            // cells stays empty when the permission check fails, so that column gets no data cells
            // while the loop goes on to the next one.
            List<IKDCell> cells = Collections.emptyList();
            // filterPermRead may replace the member sets in pageMemNumberMap with their permitted
            // subsets; the map is shared across iterations, so later columns start from the
            // already narrowed sets.
            if (filterPermRead(pageMemNumberMap, hideDimMemberMap, valueDimMemberMap)) {
                // 先查询数值
                SelectCommandInfo queryInfo = new SelectCommandInfo();
                // 添加查询维度
                queryInfo.addDims(dimNumberList.toArray(new String[0]));
                // 添加查询量度
                queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                // 维度过滤条件
                pageMemNumberMap.forEach((dimNumber, memberList) -> queryInfo.addFilter(dimNumber, memberList.toArray(new String[0])));
                // Hidden and value dimensions each filter on the single member picked by
                // getHideDimMember and getValueDimMember; only the money measure is read.
                hideDimMemberMap.forEach(queryInfo::addFilter);
                valueDimMemberMap.forEach(queryInfo::addFilter);
                // Olap查询
                cells = this.olapQuery(modelCache, dataSet, queryInfo);
            }
            log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} cubeQueryCost:{}ms"
                    , LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(), cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
            subWatch.reset();
            // 离数值，还需要下拉框部分的唯一值过滤一下
            Map<String, Integer> memKeyRowMap = new HashMap<>(pageMemRowKeyList.size());
            // The lookup map is rebuilt per column because the value-dimension suffix differs per
            // config. A cell key is matched against the row key followed by each hidden member
            // number and then each value member number, each with a trailing '!': row key r,
            // hidden member S1 and value member X give r + "S1!X!".
            String hideMemberKey = hideDimMemberMap.values().stream().map(v -> v + '!').collect(Collectors.joining());
            String valueMemberKey = valueDimMemberMap.values().stream().map(v -> v + '!').collect(Collectors.joining());
            // Rows are numbered from 1 in pageMemRowKeyList order.
            AtomicInteger dataRow = new AtomicInteger(1);
            pageMemRowKeyList.forEach(rowKey -> {
                String cellKey = rowKey + hideMemberKey + valueMemberKey;
                memKeyRowMap.put(cellKey, dataRow.getAndIncrement());
            });
            cells.forEach(cell -> {
                Integer row = memKeyRowMap.get(cell.getKey());
                if (row == null) {
                    return;
                }
                // 即在查询结果中的行，又在当前分页范围内
                cellList.add(new DataCell(row, colIndex, cell.getValue().getValue()));
            });
            log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} buildCellCost:{}ms"
                    , LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(), cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
        }
        // The cells of the whole page, text and value columns together, go to the processor once,
        // along with the page's row count.
        processor.process(cellList, pageMemRowKeyList.size());
        log.info("{} finish startRow:{} limit:{} cost:{}ms"
                , LOG_TAG, startRow, limit, totalWatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Only the first member of each hidden dimension is used; dimensions with no members are left
     * out, so they neither filter the query nor add to the cell key suffix.
     */
    private Map<String, String> getHideDimMember() {
        List<DimensionDto> hideFields = dataModel.getHideFields();
        Map<String, String> hideDimMemberNumberMap = new LinkedHashMap<>(hideFields.size());
        for (DimensionDto dimDto : hideFields) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            DimMemberDto memberDto = dimDto.getMembers().get(0);
            hideDimMemberNumberMap.put(dimNumber, memberDto.getNumber());
        }
        return hideDimMemberNumberMap;
    }

    /**
     * Same rule as getHideDimMember, applied to the dimensions of one value field: one member per
     * dimension, memberless dimensions skipped.
     */
    private Map<String, String> getValueDimMember(ValueFieldConfigDto configDto) {
        List<DimensionDto> dims = configDto.getDims();
        Map<String, String> valueDimMemberNumberMap = new LinkedHashMap<>(dims.size());
        for (DimensionDto dimDto : dims) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            DimMemberDto memberDto = dimDto.getMembers().get(0);
            valueDimMemberNumberMap.put(dimNumber, memberDto.getNumber());
        }
        return valueDimMemberNumberMap;
    }

    /**
     * 根据数据模型过滤出所有的文本字段的成员
     */
    private LinkedHashMap<String, List<Member>> partitionTextFieldMember(DsDataModel dataModel, IModelCacheHelper modelCache) {
        JSONObject dimensionViews = dataModel.getDimensionViews();
        LinkedHashMap<String, List<Member>> dimMemberMap = new LinkedHashMap<>(16);
        // Text dimensions without members are skipped, so they add no factor to the total count.
        for (DimensionDto dimDto : dataModel.getTextFields()) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            Set<String> memberNumberSet = new HashSet<>(16);
            List<Member> memberList = new ArrayList<>(16);
            // A dimension without an entry in dimensionViews is read with view id 0.
            long viewId = dimensionViews.getLong(dimNumber) == null ? 0L : dimensionViews.getLong(dimNumber);
            for (DimMemberDto memDto : dimDto.getMembers()) {
                // scope must be a numeric string, or Integer.parseInt throws
                // NumberFormatException.
                List<Member> members = modelCache.getMember(dimNumber, viewId, memDto.getNumber(), Integer.parseInt(memDto.getScope()));
                // 如果存在单选树形下拉框为文本维度且为预算期间的情况(但理论上应该不会出现月份维度作为领域维，应该禁止)，需要过滤出叶子节点
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && processor instanceof DataProviderProcessor) {
                    members = members.stream().map(m -> m.isLeaf() ? m : null).filter(Objects::nonNull).collect(Collectors.toList());
                }
                // Duplicates across the dimension's member DTOs are removed by member number,
                // keeping the first occurrence and its order.
                members.forEach(m -> {
                    if (!memberNumberSet.contains(m.getNumber())) {
                        memberNumberSet.add(m.getNumber());
                        memberList.add(m);
                    }
                });
            }
            dimMemberMap.put(dimNumber, memberList);
        }
        return dimMemberMap;
    }

    /**
     * The total row count is the product of the member counts per text dimension: sizes 3, 4 and 2
     * give 24. With no text dimensions the result is 0, and a dimension whose list ends up empty,
     * for example after leaf filtering, also makes it 0.
     */
    private long calcTotalCount() {
        return this.textFieldMemberMap.values()
                .stream()
                .mapToLong(List::size)
                .reduce((i1, i2) -> i1 * i2)
                .orElse(0);
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * The reader is closed by try-with-resources even when reading throws; rows that KDCell.of
     * turns into null are skipped.
     */
    private List<IKDCell> olapQuery(IModelCacheHelper modelCache, Dataset dataSet, SelectCommandInfo queryInfo) {
        ShrekOlapReader olapReader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats(this.getClass().getSimpleName()));
        List<IKDCell> cells = new ArrayList<>(10);
        try (ShrekOlapReader reader = olapReader) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                IKDCell cell = KDCell.of(row);
                if (cell == null) {
                    continue;
                }
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * 过滤出具有权限可读的数据部分
     */
    public boolean filterPermRead(Map<String, Set<String>> pageMemNumberMap, Map<String, String> hideDimMemberMap, Map<String, String> valueDimMemberMap) {
        //数据集对应业务模型
        Long bizCtrlRangeId = this.modelCache.getBusModelByDataSet(dataSet.getId());

        // 根据权限对领域字段的维度部分过滤
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(
                pageMemNumberMap.size() + hideDimMemberMap.size() + valueDimMemberMap.size());
        // Read permissions are fetched per dimension of all three maps for the data set's business
        // model; a null set means the dimension has no permission control and passes.
        for (String dimNumber: pageMemNumberMap.keySet()) {
            Set<String> bmMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, this.modelCache.getModelobj().getId(),
                    bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, bmMembNumbers);
        }
        // 处理隐藏维度
        for (String dimNumber: hideDimMemberMap.keySet()) {
            Set<String> bmMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, this.modelCache.getModelobj().getId(),
                    bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, bmMembNumbers);
        }
        // 处理指标层级维度
        for (String dimNumber: valueDimMemberMap.keySet()) {
            Set<String> bmMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, this.modelCache.getModelobj().getId(),
                    bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, bmMembNumbers);
        }
        // Narrowed sets are collected separately and written back only after every text dimension
        // has passed, so an early false leaves pageMemNumberMap as it was.
        Map<String,Set<String>> newPageMemNumberMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : pageMemNumberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // 当前维度无权限控制，pass
            if (permMembNumbers == null) {
                newPageMemNumberMap.put(dimNumber, value);
                continue;
            }
            // 求出有权限的维度成员
            Sets.SetView<String> view = Sets.intersection(value, permMembNumbers);
            // The intersection is a Guava view backed by both sets rather than a copy; an empty
            // one ends the check with false, so no query runs for this column.
            if (CollectionUtils.isEmpty(view)) {
                log.info("QingAnalysis user no read perm dim:" + dimNumber);
                return false;
            }else{
                newPageMemNumberMap.put(dimNumber,view);
            }
        }
        pageMemNumberMap.putAll(newPageMemNumberMap);

        // 根据权限对隐藏维度过滤，隐藏维度默认只有一个成员
        for (Map.Entry<String, String> entry : hideDimMemberMap.entrySet()) {
            // Hidden and value dimensions each carry one member, so the check fails as soon as
            // that member lies outside a controlled dimension's permitted set; pageMemNumberMap
            // stays narrowed even then.
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // 当前维度无权限控制，pass
            if (permMembNumbers == null || permMembNumbers.contains(memNumber)) {
                continue;
            }
            log.info("QingAnalysis user no read perm dim:" + dimNumber);
            return false;
        }

        // 根据权限对指标层级维度过滤，指标层级维度默认也只有一个成员
        for (Map.Entry<String, String> entry : valueDimMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // 当前维度无权限控制，pass
            if (permMembNumbers == null || permMembNumbers.contains(memNumber)) {
                continue;
            }
            log.info("QingAnalysis user no read perm dim:" + dimNumber);
            return false;
        }
        return true;
    }
}
