/*
 * Spreads the budget value held by one number cell over the detail-level member combinations of
 * its dataset, and writes the results to the Shrek OLAP store. Each entry point resolves one
 * member per dimension through getMemberNumber and expands non-leaf members to their detail
 * members. The value is then split either evenly (avgCells) or in proportion to the amounts
 * already stored (queryPortionDetailCell, then portionCells). Writes go through an IShrekSave
 * opened with either saveData or saveDataByIncrement, and the incremental adjustment paths then
 * queue rule chains on a thread pool. The single instance holds no per-call state; all model data
 * comes from IModelCacheHelper.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;

public class DataDecomposeService {

    /**
     * Lazy holder idiom: the instance is built the first time getInstance touches InnerClass, and
     * JVM class initialization makes that construction happen once even under concurrent calls.
     */
    private static class InnerClass {

        private static DataDecomposeService instance = new DataDecomposeService();
    }

    public static DataDecomposeService getInstance() {

        return InnerClass.instance;
    }

    /**
     * Private so that the holder's static field is the only instance.
     */
    private DataDecomposeService() {
    }

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * For each dataset dimension, resolves its member (explicit or default), expands it to all
     * detail members in the dataset's view, and passes the per-dimension sets to deleteData, which
     * deletes the data in that range.
     */
    public void delDetail(long modelId, Long dataSetId, Map<String, String> memberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
        Map<String, Set<String>> deleteRange = new HashMap<>(16);
        String metricNumber = "";
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            //从memberMap中取指定成员，如果没有取当前维度默认成员
            String memberNumber = getMemberNumber(modelCache, dim, memberMap);
            Set<String> memberDetailList = modelCache
                    .getMember(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex())
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            deleteRange.put(dimNumber, memberDetailList);
            // The resolved metric member is remembered here because deleteData takes it as a
            // separate argument as well as inside the range.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                metricNumber = memberNumber;
            }
        }
        ShrekOlapServiceHelper.deleteData(modelId, dataSetId, deleteRange, metricNumber);
    }

    /**
     * Returns the member given in memberMap for this dimension. When none is given, only a
     * non-preset dimension or the InternalCompany dimension falls back to the cached member named
     * by the dimension's none number. Any other missing dimension, or a fallback member that is
     * not in the cache, throws KDBizException naming the dimension.
     */
    private String getMemberNumber(IModelCacheHelper modelCache, Dimension dim, Map<String, String> memberMap) {
        String dimNumber = dim.getNumber();
        //从memberMap中取指定成员，如果没有取当前维度默认成员
        String memberNumber = memberMap.get(dimNumber);
        if (memberNumber == null) {
            //非预置维度或内部往来维度取其默认成员
            if (!dim.isPreset()
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                Member member = modelCache.getMember(dimNumber, dim.getNoneNumber());
                if (member != null) {
                    memberNumber = member.getNumber();
                }
            }
            if (memberNumber == null) {
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)",
                        "BudgetDataDecomposeService_02", "epm-eb-business", dimNumber));
            }
        }
        return memberNumber;
    }

    /**
     * 平均
     */
    public void avgToDetail(long modelId, List<BgNumberCell> numberCellS) {
        // Each number cell is spread and saved on its own, so every cell opens a separate OLAP
        // save.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell numberCell : numberCellS) {
            avgToDetail(modelCache, numberCell);
        }
    }

    /**
     * Overload that keeps disabled detail members (includeDisable true).
     */
    public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell) {
        return avgCells(modelCache,numberCell,true);
    }

    /**
     * Builds one list of target member numbers per dimension, in getDimensionList order. The
     * metric keeps its single member, a leaf keeps itself, and any other member expands to its
     * detail members. The cartesian product of these lists then gives one output cell per member
     * combination.
     */
    public List<IKDCell> avgCells(IModelCacheHelper modelCache, BgNumberCell numberCell, boolean includeDisable) {
        Long datasetId = numberCell.getDatasetId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        //维度成员组合
        List<List<String>> detailMemberList = new ArrayList<>(10);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, String> memMap = numberCell.getMemberMap();
        for (Dimension dim : dimensionList) {
            String dimNumber = dim.getNumber();
            //从memberMap中取指定成员，如果没有取当前维度默认成员
            String memberNumber = getMemberNumber(modelCache, dim, memMap);
            Member member = modelCache.getMember(dimNumber, memberNumber);
            //成员已被删除，跳过该单元格
            if (member == null) {
                // A member that is no longer in the cache causes the whole number cell to be
                // skipped with an empty list, not an exception.
                return new ArrayList<>(10);
            }
            List<String> memberList = new ArrayList<>(10);
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                //从memberMap中取指标，如果没有取默认指标
                memberList.add(member.getNumber());
            } else if (member.isLeaf()) {
                memberList.add(member.getNumber());
            } else {
                List<Member> details = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber,
                    RangeEnum.ALL_DETAIL.getIndex());
                // 针对科目维度单独处理，如果为末级，取末级成员，
                // 如果为非末级，取‘加’集下的成员
                if (SysDimensionEnum.Account.getNumber().endsWith(dimNumber)) {
                    // Only account members whose aggregation sign is ADD receive a share, so
                    // subtracting accounts stay untouched; if none remain, nothing is distributed.
                    details = details.stream().filter(e -> AggOprtEnum.ADD.getSign().equals(e.getAggType()))
                        .collect(Collectors.toList());
                    // 如果‘加’成员为空，不做处理
                    if (details.isEmpty()) {
                        log.warn("没有科目为加的成员");
                        return Collections.emptyList();
                    }
                }
                // With includeDisable false, disabled detail members are dropped. If that empties
                // a dimension's list, the product below is empty and the size check returns an
                // empty list.
                memberList.addAll(details.stream().filter(member1 -> {
                    if (!includeDisable && member1.isDisable()) {
                        return false;
                    }
                    return true;
                }).map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            detailMemberList.add(memberList);
        }
        //维度成员数组
        detailMemberList = Lists.cartesianProduct(detailMemberList);
        int size = detailMemberList.size();
        log.info("明细的笛卡尔积size:" + size);
        if (size < 1) {
            return Collections.emptyList();
        }
        BigDecimal value = numberCell.getValue();
        String metricNumber = numberCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
        // hasAgg decides whether the value is divided among the details or copied to each of them
        // unchanged.
        boolean isAggMetric = metricMember.hasAgg();
        BigDecimal avg;
        if (!isAggMetric) {
            //非汇总指标，所有明细赋值相同值
            avg = value;
        } else {
            //avg
            avg = value.divide(new BigDecimal(detailMemberList.size()), 2, BigDecimal.ROUND_HALF_UP);
        }
        // collect(toList) keeps encounter order on this parallel stream, so cells line up index by
        // index with detailMemberList.
        List<IKDCell> cells = detailMemberList.parallelStream().map(memberList -> {
            String[] memberMeta = memberList.toArray(new String[memberList.size()]);
            return KDCell.of(memberMeta, avg);
        }).collect(Collectors.toList());
        //最后一行单独处理，不用均分
        if (isAggMetric && cells.size() > 1) {
            IKDCell cell = cells.get(size - 1);
            BigDecimal other = avg.multiply(new BigDecimal(size - 1));
            BigDecimal diff = value.subtract(other);
            cell.setValue(new KDValue(diff));
        }
        return cells;
    }

    /**
     * 平均 写回数据库
     */
    public void avgToDetail(IModelCacheHelper modelCache, BgNumberCell numberCell) {
        Long datasetId = numberCell.getDatasetId();

        // Disabled members are included. saveToOlap clears the list after writing.
        List<IKDCell> cells = avgCells(modelCache, numberCell);
        saveToOlap(modelCache, datasetId, cells);
    }

    /**
     * 按比例分解 (实体填报类型)
     */
    public void portionToDetailFromEntityInput(long modelId, List<BgNumberCell> numberCells) {
        // For each number cell, the existing detail amounts are read with the audit trail switched
        // to its "10"-use member. When nothing is stored there, the value is averaged and added
        // under the "40"-use member. Otherwise it is split in proportion to the stored amounts,
        // added incrementally under the "40"-use member, and the adjustment rules are queued.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell numberCell : numberCells) {
            List<IKDCell> cells = queryPortionDetailCell(numberCell, modelCache, true);
            if (cells.isEmpty()) {
                log.warn("明细成员数据为空："+ JSON.toJSONString(numberCell));
                Map<String, String> memberMap = numberCell.getMemberMap();
                // The AuditTrail entry is replaced by its "40"-use member before averaging, so
                // avgCells spreads into the adjustment member and not the original one.
                String memberNumber = memberMap.get(SysDimensionEnum.AuditTrail.getNumber());
                String memberByUse = getDirectMemberByUse(modelCache, memberNumber, "40");

                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), memberByUse);
                numberCell.setMemberMap(memberMap);

                // The accumulate path adds to the values already stored and queues the rules
                // itself; continue skips the proportional save below.
                avgToDetail(modelCache, numberCell, true);
                continue;
            }
            cells = portionCells(modelCache, numberCell, cells);
            // The original audit trail member is kept because the queried cells carry the "10"-use
            // member; replaceAudit maps each cell to the "40"-use member before it is added.
            String auditTrailMember = numberCell.getMemberMap().get(SysDimensionEnum.AuditTrail.getNumber());
            Long datasetId = numberCell.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            String[] dimensionNums = modelCache.getDimensionNums(datasetId);
            LogStats stats = new LogStats("budget-shrek-log : ");
            stats.addInfo("begin-portionToDetail");
            // try-with-resources closes the incremental saver before the rules are queued at the
            // end of the loop body.
            try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dataSet, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
                for (IKDCell cell : cells) {
                    String[] numbers = replaceAudit(modelCache, auditTrailMember, cell, dimensionList);
                    shrekOlapSave.add(numbers, cell.getValue().getDecimal());
                }
            }
            executeRuleForDecomposeAdjust(modelCache,datasetId,cells);
        }
    }

    /**
     * Negates the caller's number cell value in place and then runs the normal proportional path.
     * The negative amount is spread by the current detail proportions and added incrementally, so
     * it lowers the detail amounts.
     */
    public void portionRebackDetailFromEntityInput(long modelId, BgNumberCell numberCell) {
        numberCell.setValue(numberCell.getValue().negate());
        List<BgNumberCell> numberCells = new LinkedList<>();
        numberCells.add(numberCell);
        portionToDetailFromEntityInput(modelId, numberCells);
    }

    /**
     * Overwrites the queried cells' values with shares of the number cell value. When there are
     * several cells, those whose account is ADD are preferred, and the returned list may hold only
     * those, so cells of other accounts are not saved. Each share is value × |cell| / Σ|cells|,
     * rounded to 2 decimals. Example: 100 over stored amounts 1 and 2 gives 33.33 and 66.67.
     */
    public List<IKDCell> portionCells(IModelCacheHelper modelCache, BgNumberCell numberCell, List<IKDCell> cells) {
        if (cells.size() == 0) {
            return cells;
        }
        // 如果每个单元格计算后多少，和总体的数字不一致，总体的-后面的单元格的值=少的值
        BigDecimal value = numberCell.getValue();
        // A single cell takes the whole value, with no account filtering and no rounding.
        if (cells.size() == 1) {
            cells.get(0).setValue(KDValue.valueOf(value));
        } else {
            // 剔除科目取减的数
            List<IKDCell> addCells = filterAddCell(numberCell, cells, modelCache);
            // 剔除后addCells为空则取原来的cells计算
            BigDecimal total;
            // If no cell has an ADD account, all cells are weighted instead.
            if (addCells.isEmpty()) {
                // Absolute values are used, so a negative stored amount still counts as positive
                // weight, and every share takes the sign of value.
                total = cells.stream().map(e -> e.getValue().getDecimal().abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {
                total = addCells.stream().map(e -> e.getValue().getDecimal().abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
                cells = addCells;
            }
            // 如果所有单元格的值都是0，按照平均分配
            boolean isAvg = total.compareTo(BigDecimal.ZERO) == 0;
            BigDecimal reduce = BigDecimal.ZERO;
            if (isAvg) {
                // 保留2位小数
                BigDecimal avgValue = value.divide(new BigDecimal(cells.size()), 2, BigDecimal.ROUND_HALF_UP);
                for (IKDCell cell : cells) {
                    cell.setValue(KDValue.valueOf(avgValue));
                    reduce = reduce.add(avgValue);
                }
            } else {
                for (IKDCell cell : cells) {
                    // total is non-zero in this branch, so this division never divides by zero.
                    BigDecimal v = value.multiply(cell.getValue().getDecimal().abs()).divide(total, 2, BigDecimal.ROUND_HALF_UP);
                    cell.setValue(KDValue.valueOf(v));
                    reduce = reduce.add(v);
                }
            }
            // 差额计入绝对值最大的单元格
            cells.sort(Comparator.comparing(e -> e.getValue().getDecimal().abs(),Comparator.reverseOrder()));
            IKDCell diff = cells.get(0);
            BigDecimal oldVal = diff.getValue().getDecimal();
            diff.setValue(KDValue.valueOf(oldVal.add(value.subtract(reduce))));
        }
        return cells;
    }

    /**
     * Writes the "40"-use member at the AuditTrail position. This relies on the cell's member
     * array being ordered like dimensionList. Dimensions are not matched by name inside the array.
     */
    private String[] replaceAudit(IModelCacheHelper modelCache, String auditTrailMember, IKDCell cell, List<Dimension> dimensionList) {
        String[] number = cell.getMeta().getNumber();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                number[i] = getDirectMemberByUse(modelCache, auditTrailMember, "40");
                break;
            }
        }
        return number;
    }

    /**
     * Turns each number cell's member map into a dimension-ordered array and adds its value
     * incrementally, with no distribution. datasetId is taken from the number cells until
     * IDUtils.isNull no longer holds for it, and all cells are written into that one dataset.
     */
    public void saveDetailIncrement(long modelId, List<BgNumberCell> numberCells) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<IKDCell> cells = new ArrayList<>(numberCells.size());
        Long datasetId = null;
        for (BgNumberCell numberCell : numberCells) {
            if (IDUtils.isNull(datasetId)) {
                datasetId = numberCell.getDatasetId();
            }
            // toMemberArr leaves null for any dimension missing from the map; unlike
            // getMemberNumber, it fills in no default here.
            String[] memberArr = toMemberArr(numberCell.getMemberMap(), modelCache.getDimensionList(numberCell.getDatasetId()));
            IKDCell c = KDCell.of(memberArr, numberCell.getValue());
            cells.add(c);
        }
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        String[] dimensionNums = modelCache.getDimensionNums(datasetId);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-saveDetailIncrement");
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dataSet, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (IKDCell cell : cells) {
                shrekOlapSave.add(cell.getMeta().getNumber(), cell.getValue().getDecimal());
            }
        }
    }

    /**
     * 过滤科目为取减的成员
     */
    private List<IKDCell> filterAddCell(BgNumberCell numberCell, List<IKDCell> cells, IModelCacheHelper modelCache) {
        // Each cell's account member is looked up by position through toMemberMap, which rebuilds
        // the whole map per cell. Only cells whose account sign is ADD are kept, in their original
        // order.
        List<IKDCell> addCells = new ArrayList<>(cells.size());
        cells.forEach(e -> {
            Map<String, Member> memberMap = toMemberMap(e, modelCache, numberCell.getDatasetId());
            Member accMember = memberMap.get(SysDimensionEnum.Account.getNumber());
            if (AggOprtEnum.ADD.getSign().equals(accMember.getAggType())) {
                addCells.add(e);
            }
        });
        return addCells;
    }

    /**
     * Builds one OLAP filter per dimension. The metric is fixed to its single member. With
     * isChangeAuditTrail, AuditTrail is fixed to its "10"-use member. Account is limited to its
     * ADD detail members, and every other dimension to its detail members. The money measure is
     * then read, and each row becomes a cell. Returns empty when no ADD account exists.
     */
    public List<IKDCell> queryPortionDetailCell(BgNumberCell numberCell, IModelCacheHelper modelCache, boolean isChangeAuditTrail) {
        Long datasetId = numberCell.getDatasetId();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            String memberNumber = getMemberNumber(modelCache, dim, numberCell.getMemberMap());
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                queryInfo.addFilter(dimNumber, new String[]{memberNumber});
            }else if (isChangeAuditTrail && SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                queryInfo.addFilter(dimNumber, new String[]{getDirectMemberByUse(modelCache, memberNumber, "10")});
            } else {
                List<Member> details = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber, RangeEnum.ALL_DETAIL.getIndex());
                String[] array;
                //这里不判断是否为末级 需要取加后的数据
                if (SysDimensionEnum.Account.getNumber().endsWith(dimNumber)) {
                    array = details.stream().filter(e -> AggOprtEnum.ADD.getSign().equals(e.getAggType()))
                            .map(BaseCache::getNumber)
                            .toArray(String[]::new);
                    if (array.length < 1) {
                        log.warn("没有科目为‘加’的成员");
                        return Collections.emptyList();
                    }
                } else {
                    array = details.stream().map(BaseCache::getNumber).toArray(String[]::new);
                }
                queryInfo.addFilter(dimNumber, array);
            }
        }
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));
        List<IKDCell> cells = new ArrayList<>(10);
        try (ShrekOlapReader portionToDetailFromEntityInput = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet,queryInfo,new LogStats("portionToDetailFromEntityInput"))) {
            while (portionToDetailFromEntityInput.hasNext()) {
                Object[] row = portionToDetailFromEntityInput.next();
                IKDCell cell = KDCell.of(row);
                // When KDCell.of gives null for a row, the row's first element is set to 0 and the
                // conversion is tried again before the cell is added.
                if (cell == null){
                    row[0] = 0;
                    cell = KDCell.of(row);
                }
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Filters every dimension to exactly its one resolved member. Returns the first row read as a
     * cell, or null when the query returns no rows.
     */
    public IKDCell queryCell(BgNumberCell numberCell, IModelCacheHelper modelCache) {
        Long datasetId = numberCell.getDatasetId();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            String memberNumber = getMemberNumber(modelCache, dim, numberCell.getMemberMap());
            queryInfo.addFilter(dimNumber, new String[]{memberNumber});
        }
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));
        try (ShrekOlapReader portionToDetailFromEntityInput = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet,queryInfo,new LogStats("portionToDetailFromEntityInput"))) {
            boolean hasNext = portionToDetailFromEntityInput.hasNext();
            if (!hasNext) return null;
            Object[] row = portionToDetailFromEntityInput.next();
            return KDCell.of(row);
        }
    }

    /**
     * Unlike saveToOlapAccumulate, this opens its saver with saveData rather than
     * saveDataByIncrement, and it queues no rules.
     */
    public void saveToOlap(IModelCacheHelper modelCache, Long datasetId, List<IKDCell> cells) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-saveToOlap");
        stats.addInfo("data_size:" + cells.size());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataSet,modelCache.getDimensionNums(datasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats));) {
            for (IKDCell cell : cells) {
                String[] numbers = cell.getMeta().getNumber();
                shrekOlapSave.add(numbers, cell.getValue().getValue());
            }
        }
        // The caller's list is emptied after the write, so it cannot be reused for rules or
        // further saves.
        cells.clear();
    }


    /**
     * Maps each dimension number to its cached Member by position in the cell's member array,
     * assuming that array follows getDimensionList order. LinkedHashMap keeps the dimensions in
     * that order.
     */
    private Map<String, Member> toMemberMap(IKDCell cell, IModelCacheHelper modelCache, Long datasetId) {
        String[] number = cell.getMeta().getNumber();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        Map<String, Member> map = new LinkedHashMap<>(16);
        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), number[i]);
            map.put(dimNumber, member);
        }
        return map;
    }

    /**
     * Output index i matches dimensions.get(i); dimensions absent from memberMap stay null.
     */
    public String[] toMemberArr(Map<String, String> memberMap, List<Dimension> dimensions) {
        String[] memberMeta = new String[dimensions.size()];
        for (int i = 0; i < dimensions.size(); i++) {
            Dimension dim = dimensions.get(i);
            memberMeta[i] = memberMap.get(dim.getNumber());
        }
        return memberMeta;
    }

    /**
     * 获取直接下级或平级中指定用途的审计线索成员。
     *
     * @param modelCache    模型缓存对象
     * @param memberNumber  审计线索成员编码
     * @param use           用途
     */
    public String getDirectMemberByUse(IModelCacheHelper modelCache, String memberNumber, String use) {
        // For a non-leaf member, its direct children are searched first, in order, and a matching
        // child wins even if the member itself matches. After that the member itself, then its
        // siblings, are tried; a leaf skips the child step. Example: parent P with children C1
        // (use "10") and C2 (use "40") returns C2 for "40".
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), memberNumber);
        Member resultMember = null;
        if(!member.isLeaf()){
            List<Member> childrens = member.getChildren();
            for (Member children : childrens) {
                if (StringUtils.equals(use, children.getAuditTrailUse())) {
                    resultMember = children;
                    break;
                }
            }
            if (resultMember == null) {
                resultMember = getBrotherMember(modelCache, member, use);
            }
        } else {
            resultMember = getBrotherMember(modelCache, member, use);
        }
        // The messages tie use "40" to adjustment decomposition and "10" to report preparation;
        // any other use gets a generic message.
        if (resultMember == null) {
            if ("40".equals(use)) {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级调整分解用途的成员。",
                        "BudgetDataDecomposeService_04", "epm-eb-business"));
            } else if ("10".equals(use)) {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级报表编制用途的成员。",
                        "BudgetDataDecomposeService_03", "epm-eb-business"));
            } else {
                throw new KDBizException(ResManager.loadResFormat("无直接下级或平级用途的成员。",
                        "BudgetDataDecomposeService_05", "epm-eb-business"));
            }

        }
        return resultMember.getNumber();
    }


    /**
     * Returns the member itself when its use matches. Otherwise it returns the first sibling from
     * getBrother with a matching use, or null when there is none.
     */
    private Member getBrotherMember(IModelCacheHelper modelCache, Member member, String use) {
        if (StringUtils.equals(use, member.getAuditTrailUse())) {
            return member;
        } else {
            List<Member> brothers = modelCache.getBrother(member, false);
            for (Member brother : brothers) {
                if (StringUtils.equals(use, brother.getAuditTrailUse())) {
                   return brother;
                }
            }
        }
        return null;
    }

    /**
     * Adds the values to those already stored, then queues the adjustment rules.
     * executeRuleForDecomposeAdjust converts the cells to BGCell before this method clears the
     * list.
     */
    private void saveToOlapAccumulate(IModelCacheHelper modelCache, Long datasetId, List<IKDCell> cells) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-saveToOlapAccumulate");
        stats.addInfo("data_size:" + cells.size());
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), dataSet, modelCache.getDimensionNums(datasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (IKDCell cell : cells) {
                String[] numbers = cell.getMeta().getNumber();
                shrekOlapSave.add(numbers, cell.getValue().getValue());
            }
        }
        // Rules are queued once the save is closed and its values are written.
        executeRuleForDecomposeAdjust(modelCache,datasetId,cells);
        cells.clear();
    }

    /**
     * Does nothing when the model object is missing. Otherwise it converts the cells to BGCell and
     * splits them into chunks of at most 100000, each run as its own task on the rule-execution
     * pool; 250000 cells give tasks of 100000, 100000 and 50000. Returns without waiting, so
     * chunks may run concurrently with each other and with the caller.
     */
    private void executeRuleForDecomposeAdjust(IModelCacheHelper modelCache, Long datasetId, List<IKDCell> cells) {
        Model modelobj = modelCache.getModelobj();
        if (modelobj == null){
            return;
        }
        List<BGCell> bgCells = AlgoCalcUtils.toBGCell(cells, modelCache,datasetId);
        List<List<BGCell>> partition = Lists.partition(bgCells, 100000);
        // The trace id is captured on the calling thread and set again in each worker, so the rule
        // runs share the request's trace in the logs.
        String traceId = RequestContext.getOrCreate().getTraceId();
        for (List<BGCell> bgCellList : partition) {
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelobj.getId(),bgCellList, RuleExecuteTypeEnum.DECOMPOSE_ADJUST.getType());
            });
        }
    }


    /**
     * isAccumlate picks an incremental save followed by rule queuing; otherwise it does a saveData
     * write with no rules.
     */
    public void avgToDetail(IModelCacheHelper modelCache, BgNumberCell numberCell, boolean isAccumlate) {
        Long datasetId = numberCell.getDatasetId();

        List<IKDCell> cells = avgCells(modelCache, numberCell);

        if(isAccumlate){
            saveToOlapAccumulate(modelCache, datasetId, cells);
        }else {
            saveToOlap(modelCache, datasetId, cells);
        }
    }

}
