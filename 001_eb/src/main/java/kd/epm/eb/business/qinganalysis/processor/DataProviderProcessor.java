/*
 * Turns member combinations and measure values into QingData rows and QingMeta columns. The
 * constructor fixes the column layout once in buildDataIndex: each text dimension gets a code
 * column, non-period dimensions add a parent-code and a name column, and the measure keys follow.
 * buildTextFieldCell slices the Cartesian product of dimension members into page cells laid out in
 * that order, and buildQingMeta describes the same columns. process folds each batch of cells into
 * rows appended to the shared qingData, which getQingData exposes.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.ParentChildDimension;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataProviderProcessor implements IQingAnalysisDSProcessor {
    /**
     * Only textFields and valueFieldConf are read, and both must be non-null at construction
     * because buildDataIndex calls size() on them.
     */
    private final DsDataModel dataModel;
    private final QingAnalysisDS qingAnalysisDS;
    /**
     * Receives the column index map from buildDataIndex and collects the rows of every process
     * call.
     */
    private final QingData qingData;
    /**
     * 表格总列数
     */
    private final int colCount;
    /**
     * 模型ID
     */
    private final long modelId;
    /**
     * Key suffixes for the hidden parent-code column and the visible name column; buildDataIndex
     * and buildQingMeta must use the same keys so data columns and metadata fields match.
     */
    private static final String POSTFIX_PARENT = "_parent";
    private static final String POSTFIX_ALIAS = "_alias";
    /** 特殊字符串，用于组装成员的key */
    private static final String SPE_CHAR = "!";

    public DataProviderProcessor(QingAnalysisDS qingAnalysisDS) {
        this.qingAnalysisDS = qingAnalysisDS;
        this.dataModel = qingAnalysisDS.getDataModel();
        this.modelId = qingAnalysisDS.getModelId();
        // Order matters: qingData must exist before buildDataIndex stores the index map in it, and
        // colCount is that method's return value.
        qingData = new QingData();
        this.colCount = buildDataIndex();
    }

    @Override
    public void process(List<DataCell> dataCellList, int batchRow) {
        // Rows are keyed by the 1-based row number on each cell, matching the numbering
        // buildTextFieldCell produces, and the LinkedHashMap keeps rows in the order they first
        // appear in the cell list.
        Map<Integer, Object[]> rowMap = new LinkedHashMap<>(batchRow);
        for (DataCell dataCell : dataCellList) {
            int cellRow = dataCell.getRow();
            int cellCol = dataCell.getCol();
            // Each row array is colCount wide, so every cell's col must fall inside the layout
            // from buildDataIndex.
            Object[] row = rowMap.computeIfAbsent(cellRow, k -> new Object[colCount]);
            row[cellCol] = dataCell.getValue();
        }
        // 补齐空值，并按过滤空数据开关处理
        for (int index = 1; index <= batchRow; index++) {
            // A row number in 1..batchRow with no cells at all is created here as an all-null
            // array and appended after the existing rows. For example, batchRow 3 with cells only
            // in rows 1 and 3 still yields a row 2, zero-filled, or dropped when filtering is on.
            Object[] row = rowMap.computeIfAbsent(index, k -> new Object[colCount]);
            boolean hasEmptyData = fillOneRow(colCount, row, qingAnalysisDS.getFilterEmpty());
            if (qingAnalysisDS.getFilterEmpty() && hasEmptyData) {
                // 被过滤后，需要将行直接删除
                rowMap.remove(index);
            }
        }
        // The first batch creates the row list and later batches append to it, so rows accumulate
        // across process calls on the same processor.
        if (qingData.getRows() == null){
            qingData.setRows(new ArrayList<>(rowMap.values()));
        } else {
            qingData.getRows().addAll(rowMap.values());
        }
    }

    /**
     * Returns true when any column is null. Without filtering, every null becomes Integer 0, e.g.
     * [E1, null, 5.0] turns into [E1, 0, 5.0]. With filtering, it stops at the first null and
     * leaves the row unchanged, because the caller then removes it.
     */
    private boolean fillOneRow(int colCount, Object[] row, boolean filterEmpty) {
        boolean hasEmptyData = false;
        if (row != null) {
            for (int i = 0; i < colCount; i++) {
                if (row[i] == null) {
                    hasEmptyData = true;
                    if (filterEmpty) {
                        // 判断是否要过滤空数据
                        // 过滤就直接跳出循环，不进行赋值
                        break;
                    }
                    row[i] = 0;
                }
            }
        }
        return hasEmptyData;
    }

    /**
     * Assigns consecutive column positions and returns their count. Example: text fields Entity
     * and the budget period plus one measure key k1 give Entity 0, Entity_parent 1, Entity_alias
     * 2, period 3, k1 4, and a return of 5. The period dimension gets only its code column.
     */
    private int buildDataIndex() {
        // 文本维度以及对应的数据模型标识
        List<DimensionDto> textFields = dataModel.getTextFields();
        // 数据模型标识
        List<ValueFieldConfigDto> valueFieldConf = dataModel.getValueFieldConf();
        // 映射的列标识
        Map<String, Integer> dataIndex = new HashMap<>(textFields.size() + valueFieldConf.size());
        AtomicInteger colIndex = new AtomicInteger(0);
        for (DimensionDto dto : textFields) {
            String dimNumber = dto.getDimNumber();
            dataIndex.put(dimNumber, colIndex.getAndIncrement());
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                dataIndex.put(dimNumber + POSTFIX_PARENT, colIndex.getAndIncrement());
                dataIndex.put(dimNumber + POSTFIX_ALIAS, colIndex.getAndIncrement());
            }
        }
        for (ValueFieldConfigDto dto : valueFieldConf) {
            dataIndex.put(dto.getKey(), colIndex.getAndIncrement());
        }
        qingData.setDataindex(dataIndex);
        return colIndex.get();
    }

    /**
     * 构建轻分析元数据
     */
    public QingMeta buildQingMeta(String dsName) {
        // 模型缓存工具类
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Columns are added in the same order buildDataIndex assigned them: the code field, then
        // the parent and name fields for non-period dimensions, then the measures.
        QingMeta meta = new QingMeta();
        for (DimensionDto dto : dataModel.getTextFields()) {
            String dimNumber = dto.getDimNumber();
            // The result is used without a check, so every text dimension number must be known to
            // the model cache.
            Dimension dimension = modelCache.getDimension(dimNumber);
            String dimName = dimension.getName() == null ? "" : dimension.getName();
            Field field = new Field();
            field.setKey(dimNumber);
            // The period is typed as a date, matching the epoch-millisecond values
            // buildTextFieldCell writes for it; other dimensions are strings that hold member
            // codes.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 对应轻分析date类型
                field.setFieldType(QingFieldType.Date.toNumber());
                field.setName(new LocaleString(dimName));
            } else {
                // 对应轻分析非date类型（维度转换为轻分析的时候，轻分析用一个string型表示维度）
                field.setFieldType(QingFieldType.String.toNumber());
                field.setName(new LocaleString(ResManager.loadResFormat("%1编码", "QingAnalysisDSService_6", "epm-eb-business", new Object[]{dimName})));
            }
            // 构建轻分析维度
            meta.addColumn(field);
            // 非期间维度添加轻分析别名和轻分析上级编码字段
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                Field parentField = new Field();
                parentField.setKey(dimNumber + POSTFIX_PARENT);
                parentField.setName(new LocaleString(dimNumber + POSTFIX_PARENT));
                parentField.setFieldType(QingFieldType.String.toNumber());
                // The parent-code column is hidden and only feeds the parent-child hierarchy built
                // below.
                parentField.setHide(true);

                Field aliasField = new Field();
                aliasField.setKey(dimNumber + POSTFIX_ALIAS);
                aliasField.setName(new LocaleString(ResManager.loadResFormat("%1名称", "QingAnalysisDSService_7", "epm-eb-business", new Object[]{dimName})));

                aliasField.setFieldType(QingFieldType.String.toNumber());
                aliasField.setHide(false);
                meta.addColumn(parentField);
                meta.addColumn(aliasField);
                // 添加轻分析别名和名称的对应关系
                ParentChildDimension pcd = new ParentChildDimension(dimNumber,dimName, field, parentField);
                pcd.setNecessary(ParentChildDimension.Necessary.Indispensable);
                pcd.setDefaultDisplayName(aliasField);
                pcd.setSortAccording(field);
                meta.addParentChildDimension(pcd);
            }
        }
        // Measure columns are numeric and use the same config key that buildDataIndex mapped.
        for (ValueFieldConfigDto dto : dataModel.getValueFieldConf()) {
            Field column = new Field();
            column.setKey(dto.getKey());
            column.setFieldType(QingFieldType.Number.toNumber());
            column.setName(new LocaleString(dto.getName()));
            meta.addColumn(column);
        }
        return meta;
    }

    /**
     * 构建文本字段（维度）的单元格数据
     *
     * @param memberMap         每个维度展示的成员
     * @param pageMemRowKeyList 本页面展示数据的rowKey。每列成员编码后接'!'，每列的值对应 dataModel.textFields 中的维度。例如：A!B!
     * @param pageMemNumberMap  本页面展示的数据。按维度分组，value中存储本页展示的成员编码
     */
    @Override
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap,
                                                            List<String> pageMemRowKeyList,
                                                            Map<String, Set<String>> pageMemNumberMap,
                                                            int startRow, int limit) {
        // key: dimNumber + '!' + memNumber
        // value:  左边:名称; 右边:上级编码
        Map<String, Pair<String, String>> memObjMap = new HashMap<>(memberMap.size());
        // Collects every member code per dimension, including members cartesianAndPartition later
        // skips; this set is used below to check parent codes.
        Map<String, Set<String>> memNumberMap = new HashMap<>(memberMap.size());
        memberMap.forEach((dimNumber, members) -> {
            Set<String> memNumberSet = members.stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            memNumberMap.put(dimNumber, memNumberSet);
        });

        // Each element of the slice is one output row: a list of dim!code keys, one per dimension
        // in memberMap order.
        List<List<String>> subNumberList = cartesianAndPartition(memberMap, startRow, limit, memObjMap);
        List<DataCell> cellList = new ArrayList<>(subNumberList.size());
        AtomicInteger colCount = new AtomicInteger(0);
        // Row numbers restart at 1 on every call, so the cells of one page are numbered 1..n, as
        // process expects.
        AtomicInteger numberRow = new AtomicInteger(1);
        // Example: row [Entity!E1, period!P1], with E1 named East under E0, yields cells (1,0,E1),
        // (1,1,E0 or empty), (1,2,East), (1,3,P1 as millis), so the first row sets colCount to 4.
        subNumberList.forEach(list -> {
            AtomicInteger dataCol = new AtomicInteger(0);
            StringBuilder rowKey = new StringBuilder();
            list.forEach(str -> {
                // arr[0] is the dimension number and arr[1] the member code, split from the key
                // built in cartesianAndPartition.
                String[] arr = str.split(SPE_CHAR);
                String dimNumber = arr[0];
                // 成员编码
                String memNumber = arr[1];
                // 期间成员编码需要先转换为日期
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    // Period codes become epoch milliseconds, and a code that does not convert
                    // gives 0.
                    Date date = BgPeriodHelper.periodNumberToDate(memNumber);
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), date == null ? 0L : date.getTime()));
                } else {
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), memNumber));
                }

                // Only non-period members have an entry, so only they get the parent-code and name
                // cells. The cell columns match the data index only when memberMap lists
                // dimensions in the same order as the text fields.
                Pair<String, String> memInfo = memObjMap.get(str);
                if (memInfo != null) {
                    // 上级编码也得校验一下，防止非法数据。
                    // 这里的"非法"数据是指不在表格数据中存在的成员
                    String parentNumber = memInfo.getRight() == null ? "" : memInfo.getRight();
                    // A parent code not among this dimension's members in memberMap is blanked,
                    // and a level-2 member already has none; for example, E1 under E0 keeps E0
                    // only if E0 was passed in.
                    if (StringUtils.isNotBlank(parentNumber)) {
                        Set<String> memNumberSet = memNumberMap.get(dimNumber);
                        if (memNumberSet != null && !memNumberSet.contains(parentNumber)) {
                            parentNumber = "";
                        }
                    }
                    // 上级编码
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), parentNumber));
                    // 成员名称
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), memInfo.getLeft()));
                }
                // The LinkedHashSet keeps each code once, in first-seen order, across all rows of
                // the page.
                Set<String> memList = pageMemNumberMap.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                memList.add(memNumber);
                // The rowKey is the member codes each followed by '!', e.g. E1!P1! for a row of
                // Entity member E1 and period P1.
                rowKey.append(memNumber).append('!');
            });
            numberRow.incrementAndGet();
            // The column count is taken from the first row, since every row has the same
            // dimensions; an empty slice returns 0.
            if (colCount.get() == 0) {
                colCount.set(dataCol.get());
            }
            pageMemRowKeyList.add(rowKey.toString());
        });
        return Pair.of(colCount.get(), cellList);
    }

    /**
     * 笛卡尔积，并将传入的索引进行分割，截取出对应的笛卡尔积结果
     *
     * @param memberMap  维度成员结果集
     * @param startRow   分页索引，开始索引
     * @param limit      本次返回的数量
     * @param memObjMap  用于收集笛卡尔积分割结果的成员对象信息
     */
    private List<List<String>> cartesianAndPartition(Map<String, List<Member>> memberMap,
                                                     int startRow, int limit,
                                                     Map<String, Pair<String, String>> memObjMap) {
        // Builds one list of dim!code keys per dimension, in memberMap iteration order, which
        // becomes the column order of each product row.
        List<List<String>> numberList = new ArrayList<>(memberMap.size());
        memberMap.forEach((dimNumber, memberList) -> {
            List<String> memNumberList = new ArrayList<>(memberList.size());
            memberList.forEach(m -> {
                if (StringUtils.isBlank(m.getName())) {
                    // 成员名称为空时跳过该成员
                    return;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && !m.isLeaf()) {
                    // 时间维度只取非汇总层级的成员，汇总层级，轻分析不识别
                    return;
                }
                String key = dimNumber + SPE_CHAR + m.getNumber();
                memNumberList.add(key);
                if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    // Level-2 members are stored with no parent, so they appear as hierarchy
                    // roots; memObjMap is filled only for non-period dimensions.
                    String parentNumber = m.getLevel() == 2 ? null : m.getParentNumber();
                    memObjMap.put(key, Pair.of(m.getName(), parentNumber));
                }
            });
            numberList.add(memNumberList);
        });
        // Guava computes product rows on access, so only the requested slice is built. A dimension
        // with no kept members makes the product empty, and a product over Integer.MAX_VALUE rows
        // makes Guava throw IllegalArgumentException.
        List<List<String>> numberCartesianList = Lists.cartesianProduct(numberList);
        // endRow is clamped to the product size, e.g. startRow 1000, limit 1000 and size 1500 give
        // rows 1000..1499; a startRow beyond the size makes subList throw.
        int endRow = startRow + limit;
        if (endRow > numberCartesianList.size()) {
            endRow = numberCartesianList.size();
        }
        return numberCartesianList.subList(startRow, endRow);
    }

    /**
     * Holds the data index from construction and every row appended by process.
     */
    public QingData getQingData() {
        return qingData;
    }

}
