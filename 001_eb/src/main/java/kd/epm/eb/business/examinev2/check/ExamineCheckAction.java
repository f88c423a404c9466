/*
 * Runs budget examine checks for a single dataset and returns them as one report. For each examine
 * and each check range, it first marks which examine items touch the range. It then works out
 * which members to iterate over per dimension, builds a cube from those members plus the members
 * the expression references, loads the cells from OLAP, and evaluates the expression at each cube
 * point into result rows. Results from the different ranges of one examine are merged, sorted and
 * trimmed, and the examine is added to the report. The setters must be called before
 * doExamineCheck. Per-point row data passes through the mainRow field, and per-range logging
 * through currentStats.
 */
package kd.epm.eb.business.examinev2.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.domain.ExamineDataQuery;
import kd.epm.eb.business.expr.Coordy;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.CubeIterator;
import kd.epm.eb.business.expr.DataReader;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.AbsoluteCompareExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.RelativeCompareExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ExamineCheckAction {

    private static final Log log = LogFactory.getLog(ExamineCheckAction.class);

    /**
     * Largest cube size, in cells, that a check may build. It is read from the JVM system property
     * epm_examine_max_range and defaults to 1,000,000.
     */
    private static final Long MAX_VALUE_RANGE = Long.getLong("epm_examine_max_range", 1000000L);

    /**
     * Row limit handed to ExamineReportRowCutHandler. It comes from the epm_examine_report_max_row
     * system property and defaults to 10000.
     */
    private static final Integer REPORT_MAX_ROW = Integer.getInteger("epm_examine_report_max_row", 10000);

    /**
     * Sampling row count handed to ExamineReportRowCutHandler with REPORT_MAX_ROW. It comes from
     * epm_examine_report_sampling_row and defaults to 50.
     */
    private static final Integer SAMPLING_ROW_SIZE = Integer.getInteger("epm_examine_report_sampling_row", 50);

    private Long modelId;
    /**
     * Set by setModelId from ModelCacheContext. Every dimension and member lookup in this class
     * goes through it, so setModelId must run before doExamineCheck.
     */
    private IModelCacheHelper modelCache;
    private Long datasetId;
    /**
     * Dimension numbers of the main dataset. setMainDatasetDims fills it once both modelId and
     * datasetId are set. genOlapQueryInfo uses it to decide which scopes and members go into the
     * main dataset query.
     */
    private Set<String> mainDatasetDims;
    private Long templateId;
    private Long reportProcessId;
    private TriggerEventEnum targetEvent;
    private Long executorId;
    private List<CheckRange> checkRangeList;
    private List<ExamineBo> examineBoList;
    /**
     * Passed unchanged to each Evaluator created in doExamineCheck.
     */
    private Map<Long, String> templateIdToNumMap;

    /**
     * Collects timing and messages for the whole run. It is logged once at the end, or early when
     * a cube is over range.
     */
    private Stats mainStats = new Stats("doExamineCheck");
    /**
     * Replaced for each examine and check range pair. calcItrScope writes to it too, so it must be
     * created before that call.
     */
    private Stats currentStats;

    /**
     * Loops over examines, then over check ranges. Each range is bound, scoped, turned into a
     * cube, queried and evaluated, and its result is combined into the examine's running result.
     * Ranges with no iteration scope are skipped. Any over-range cube aborts the whole report.
     */
    public ExamineCheckReport doExamineCheck() {

        ExamineCheckReport examineCheckReport = new ExamineCheckReport();
        examineCheckReport.setModelId(modelId);
        examineCheckReport.setDatasetId(datasetId);
        examineCheckReport.setTargetEvent(targetEvent);
        examineCheckReport.setExecutorId(executorId);
        examineCheckReport.setTemplateId(templateId);
        examineCheckReport.setReportProcessId(reportProcessId);
        examineCheckReport.setCheckRangeList(checkRangeList);
        mainStats.appendMessage("templateId:" + templateId + "reportProcessId:" + reportProcessId + "checkRangeSize:" + checkRangeList.size());
        for (CheckRange checkRange : checkRangeList) {
            mainStats.appendMessage(checkRange.toLogString());
        }

        // The report-level status starts as NoExamine, and this method changes it only to
        // OverRange. Pass or fail status is kept on each examine's own result.
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
        ExamineReportRowCutHandler rowCutHandler = new ExamineReportRowCutHandler(REPORT_MAX_ROW, SAMPLING_ROW_SIZE);
        for (ExamineBo examineBo : examineBoList) {
            mainStats.createLinearStatItem("do examine:" + examineBo.getExamineDto().getNumber());
            // Accumulates across ranges. It stays null if every range of this examine was skipped.
            ExamineCheckResultForExamine examineCheckResultForExamine = null;

            for (CheckRange checkRange : checkRangeList) {
                currentStats = new Stats("examine:" + examineBo.getExamineDto().getNumber() + ",checkRange:" + checkRange.getSeq());
                currentStats.createLinearStatItem("bindRelateItem");
                // Must run before calcItrScope, which keeps only items flagged as related. The
                // same flags are later read when MemberGroupExpr rows are built for this range.
                bindRelateItem(checkRange, examineBo);
                // 当前维度下的迭代范围
                Map<String, Set<String>> iterateScope = calcItrScope(checkRange, examineBo);
                // calcItrScope returns null when no item relates to the range, or when report
                // range and examine scope have no common member on some dimension. Such a range
                // adds nothing to the result.
                if (iterateScope == null) {
                    currentStats.appendMessage("no bind cell");
                    log.info(currentStats.toString("budget-examine-check:"));
                    continue;
                }

                Stats.StatItem createCube = currentStats.createLinearStatItem("createCube");
                //生成cube的维度与成员
                Map<String, Set<String>> cubeMembers = calcCubeMembers(iterateScope, examineBo);
                //存储查询信息
                List<ExamineDataQuery> examineDataQueryList = genOlapQueryInfo(iterateScope, examineBo);
                // Dimensions left with exactly one member become fixed members. genOlapQueryInfo
                // runs before this point on purpose, because createCube removes the fixed
                // dimensions from iterateScope, and the queries must still cover them.
                List<FixMember> fixMemberList = createFixMembers(cubeMembers, examineBo);
                Cube cube = createCube(cubeMembers, iterateScope, fixMemberList);
                createCube.append(cube.toString());
                long cubeSize = cube.calcSize();
                currentStats.appendMessage("cubeSize:" + cube.calcSize() + ",itrSize:" + cube.itrSize());
                // A negative size fails this test as well as one above MAX_VALUE_RANGE. With the
                // default limit, a size of 1,000,001 triggers OverRange.
                if (!(cubeSize >= 0L && cubeSize <= MAX_VALUE_RANGE)) {
                    //超过范围的处理
                    currentStats.appendMessage("(" + examineBo.getExamineDto().getNumber() + ")cubeSize is over range.");
                    log.error(currentStats.toString("budget-examine-check:"));
                    examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.OverRange);
                    // Results already gathered for earlier examines are discarded, so an
                    // over-range report carries only the OverRange status and no partial results.
                    examineCheckReport.getExamineCheckResultForExamineList().clear();
                    examineCheckReport.getExamineNumberList().clear();
                    log.info(mainStats.toString("budget-examine-check:"));
                    return examineCheckReport;
                }

                Stats.StatItem queryData = currentStats.createLinearStatItem("queryData");
                DataReader dataReader = createDataReader(cube, examineDataQueryList);
                queryData.append("cellSize:" + dataReader.size());
                currentStats.createLinearStatItem("doCheck");
                ExamineCheckResultForExamine examineResult = doExamineCheck(examineBo, dataReader, cube);
                // The first range's result is taken as is. Each later range is merged into it by
                // combine, which may return either object.
                if (examineCheckResultForExamine == null) {
                    examineCheckResultForExamine = examineResult;
                } else {
                    currentStats.createLinearStatItem("combineBefore");
                    examineCheckResultForExamine = combine(examineBo, examineCheckResultForExamine, examineResult);
                }
                log.info(currentStats.toString("budget-examine-check:"));

            }
            // Examines where every range was skipped leave nothing in the report.
            if (examineCheckResultForExamine == null) {
                continue;
            }

            // Orders items by the index of their main row's check result, highest first. For
            // example, indexes 0, 2, 1 come out as 2, 1, 0.
            List<ExamineCheckResultItem> sortedItem = examineCheckResultForExamine.getExamineCheckResultItemList().stream().sorted((a, b) -> {
                int aIndex = a.getMainRow().getCheckResult().getIndex();
                int bIndex = b.getMainRow().getCheckResult().getIndex();
                return -Integer.compare(aIndex, bIndex);
            }).collect(Collectors.toList());
            examineCheckResultForExamine.setExamineCheckResultItemList(sortedItem);
            //处理报告行超出限制
            rowCutHandler.handler(examineCheckResultForExamine);
            examineCheckReport.addExamineCheckResultForExamine(examineCheckResultForExamine);

        }


        log.info(mainStats.toString("budget-examine-check:"));
        return examineCheckReport;
    }

    /**
     * 合并两个ExamineCheckResultForExamine
     */
    private ExamineCheckResultForExamine combine(ExamineBo examineBo, ExamineCheckResultForExamine examineCheckResult1, ExamineCheckResultForExamine examineCheckResult2) {
        // Merges the second result into the first when one examine was checked over several
        // ranges. If either item list is empty, the other result is returned unchanged, status
        // included. If both results iterate the same set of dimensions, items are appended.
        // Otherwise every item's member list is rebuilt over a common dimension list before
        // appending. The first result takes the worse of the two statuses.
        Map<String, String> sameMembers1 = examineCheckResult1.getSameMembers();
        Map<String, String> sameMembers2 = examineCheckResult2.getSameMembers();
        //diffDimensions集合不相等的时候需要重新整理
        Sets.SetView<String> difference = Sets.symmetricDifference(Sets.newHashSet(examineCheckResult1.getDiffDimensions()), Sets.newHashSet(examineCheckResult2.getDiffDimensions()));
        List<ExamineCheckResultItem> examineCheckResultItemList1 = examineCheckResult1.getExamineCheckResultItemList();
        List<ExamineCheckResultItem> examineCheckResultItemList2 = examineCheckResult2.getExamineCheckResultItemList();
        if (examineCheckResultItemList1.isEmpty()) {
            return examineCheckResult2;
        }
        if (examineCheckResultItemList2.isEmpty()) {
            return examineCheckResult1;
        }
        // The diff-dimension sets differ when a dimension is fixed in one range but iterated in
        // the other. For example, with used dimensions A, B, C: the first result fixes A (diff B,
        // C) and the second fixes A and B (diff C). The symmetric difference is {B}, so the
        // rebuilt list becomes B, C for both.
        if (!difference.isEmpty()) {
            List<String> diffDimNumbers = new ArrayList<>(16);
            // A dimension stays shared only when both results fix it. Its order follows the
            // iteration of getUsedDimNumbers, and the rebuilt member lists use that same order.
            for (String dimNumber : examineBo.getUsedDimNumbers()) {
                if (sameMembers1.containsKey(dimNumber) && sameMembers2.containsKey(dimNumber)) {
                    continue;
                }
                diffDimNumbers.add(dimNumber);
            }
            examineCheckResult1.setDiffDimensions(diffDimNumbers);
            rebuildExamineCheckResultItemList(sameMembers1, examineCheckResultItemList1, diffDimNumbers);
            rebuildExamineCheckResultItemList(sameMembers2, examineCheckResultItemList2, diffDimNumbers);
            examineCheckResultItemList1.addAll(examineCheckResultItemList2);
            // Dimensions that are now iterated are no longer common, so they leave the shared
            // fixed-member map of the merged result. In the A, B, C example, only A stays.
            for (String diffDimNumber : diffDimNumbers) {
                sameMembers1.remove(diffDimNumber);
            }
        } else {
            examineCheckResultItemList1.addAll(examineCheckResultItemList2);
        }

        // ExamineCheckResultEnum.worse decides whether the second status replaces the first.
        if (ExamineCheckResultEnum.worse(examineCheckResult1.getExamineCheckResultEnum(), examineCheckResult2.getExamineCheckResultEnum())) {
            examineCheckResult1.setExamineCheckResultEnum(examineCheckResult2.getExamineCheckResultEnum());
        }

        return examineCheckResult1;
    }

    /**
     * Rewrites each item's member list to follow diffDimNumbers. A dimension fixed in this result
     * takes its fixed member. Any other dimension takes the next unused entry of the old list, so
     * the old list must be in diffDimNumbers order with fixed dimensions left out. In the earlier
     * example, the second result's item [c] with B fixed to b2 becomes [b2, c].
     */
    private void rebuildExamineCheckResultItemList(Map<String, String> sameMembers1, List<ExamineCheckResultItem> examineCheckResultItemList1, List<String> diffDimNumbers) {
        for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList1) {
            List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
            List<String> newItrMemberList = Lists.newArrayListWithExpectedSize(diffDimNumbers.size());
            int index = 0;
            for (String diffDimNumber : diffDimNumbers) {
                if (sameMembers1.containsKey(diffDimNumber)) {
                    newItrMemberList.add(sameMembers1.get(diffDimNumber));
                } else {
                    newItrMemberList.add(itrMemberList.get(index++));
                }
            }
            examineCheckResultItem.setItrMemberList(newItrMemberList);
        }
    }


    private List<FixMember> createFixMembers(Map<String, Set<String>> cubeMembers, ExamineBo examineBo) {
        List<FixMember> fixMemberList = Lists.newArrayListWithExpectedSize(10);
        cubeMembers.forEach((k, v) -> {
            if (v.size() == 1 && !k.equals(examineBo.getExamineDto().getMainDimension())) {
                fixMemberList.add(new FixMember(k, v.iterator().next()));
            }
        });
        return fixMemberList;
    }


    /**
     * 绑定与当前范围是否有关联的item
     */
    private void bindRelateItem(CheckRange checkRange, ExamineBo examineBo) {
        // Sets each item's relate flag against this range. The flag is reset on every range, so it
        // always reflects the range being processed.
        Map<String, Set<String>> scopes = examineBo.getScopes();
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        for (ExamineItem examineItem : examineItemList) {
            examineItem.setRelate(hasItemRelate(checkRange, dimensionList, scopes, examineItem));
        }
    }

    /**
     * An item relates to the range only if it belongs to the main dataset and every dimension of
     * that dataset agrees with the range. A dimension where the item picks a member agrees if the
     * range contains that member. Otherwise, the examine scope for that dimension, if present,
     * must share at least one member with the range. A dimension with neither a member nor a scope
     * places no restriction.
     */
    private boolean hasItemRelate(CheckRange checkRange, List<Dimension> dimensionList,
            Map<String, Set<String>> scopes, ExamineItem examineItem) {
        if (!datasetId.equals(examineItem.getDatasetId())) {
            return false;
        }
        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, String> itemMembers = examineItem.getMembers();
        for (Dimension dimension : dimensionList) {
            Set<String> checkMemNums = checkRangeMap.get(dimension.getNumber());
            String memNum = itemMembers.get(dimension.getNumber());
            if (StringUtils.isNotEmpty(memNum)) {
                if (!checkMemNums.contains(memNum)) {
                    return false;
                }
            } else {
                Set<String> scopeMemNums = scopes.get(dimension.getNumber());
                if (scopeMemNums == null) {
                    continue;
                }
                Sets.SetView<String> intersection = Sets.intersection(checkMemNums, scopeMemNums);
                if (intersection.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 计算当前范围下，计算迭代范围
     */
    private Map<String, Set<String>> calcItrScope(CheckRange checkRange, ExamineBo examineBo) {
        //1.获取item的相关信息
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        // Only related items decide the members to iterate. When none relate, the range has
        // nothing to check, and null tells the caller to skip it.
        List<ExamineItem> relateExamineItem = examineItemList.stream().filter(ExamineItem::isRelate).collect(Collectors.toList());
        if (relateExamineItem.isEmpty()) {
            return null;
        }

        currentStats.appendMessage("relateItem:" + relateExamineItem.stream().map(ExamineItem::getMemberKey).collect(Collectors.toList()));
        // 获取当前模型的所有维度
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(busModelId);
        Set<String> usedDimNumbers = examineBo.getUsedDimNumbers();
        // Keeps only the business-model dimensions the examine uses, in model order. The map built
        // next looks them up by number.
        dimensionList = dimensionList.stream().filter(dimension -> usedDimNumbers.contains(dimension.getNumber())).collect(Collectors.toList());
        Map<String, Dimension> currentDimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v));

        Map<String, Set<String>> iterateScope = Maps.newHashMapWithExpectedSize(dimensionList.size());
        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, Set<String>> examineScope = examineBo.getScopes();
        //2.获取所有item共同选中的维度并赋值
        Set<String> allSelectDims = null;
        // For each item, the dimensions it picks count as selected, plus every used dimension
        // missing from the item's dataset. Intersecting these over all items, not just related
        // ones, gives the dimensions every item pins. For example, if item 1 picks Account and
        // Entity and item 2 picks Account, only Account is common.
        Set<String> itemSelectDim = null;
        for (ExamineItem examineItem : examineItemList) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);
            HashSet<String> _usedDimNumbers = new HashSet<>(usedDimNumbers);
            _usedDimNumbers.removeAll(dimensionMap.keySet());
            // 不在该item数据集中的维度也视为已选维度
            if (CollectionUtils.isEmpty(_usedDimNumbers)) {
                itemSelectDim = examineItem.getMembers().keySet();
            } else {
                _usedDimNumbers.addAll(examineItem.getMembers().keySet());
                itemSelectDim = _usedDimNumbers;
            }
            if (allSelectDims == null) {
                allSelectDims = new HashSet<>(itemSelectDim);
            } else {
                allSelectDims.retainAll(itemSelectDim);
            }
        }
        // With no items at all, no dimension is common, so the loop below does nothing.
        if (allSelectDims == null) {
            allSelectDims = new HashSet<>(0);
        }
        // 遍历选中的维度，有成员选成员，否则取空成员
        for (String selectDim : allSelectDims) {
            // The first related item supplies the single member for each common dimension. If it
            // leaves the dimension unset, the dimension's none member is used.
            String memNumber = relateExamineItem.get(0).getMembers().get(selectDim);
            if (memNumber != null) {
                iterateScope.put(selectDim, Sets.newHashSet(memNumber));
            } else {
                iterateScope.put(selectDim, Sets.newHashSet(currentDimensionMap.get(selectDim).getNoneNumber()));
            }
        }

        //3.获取需要使用整个scope进行的维度
        Set<String> useScopeDims = Sets.newHashSetWithExpectedSize(16);
        // A dimension that some related item picks but that is not common to all items has to be
        // iterated over the whole examine scope. That lets each point reach the members the other
        // items leave open.
        for (ExamineItem examineItem : relateExamineItem) {
            Map<String, String> members = examineItem.getMembers();
            for (String dimNum : members.keySet()) {
                if (!allSelectDims.contains(dimNum)) {
                    useScopeDims.add(dimNum);
                }
            }
        }
        if (!useScopeDims.isEmpty()) {
            currentStats.appendMessage("useScopeDim:" + useScopeDims);
        }
        for (String useScopeDim : useScopeDims) {
            Set<String> scopeMembers = examineScope.get(useScopeDim);
            // With an empty examine scope, the rule is logged as misconfigured, and iteration
            // falls back to every member of the dimension in the model.
            if (CollectionUtils.isEmpty(scopeMembers)) {
                log.error("budget-examine-check:", "勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + useScopeDim + "）选了成员，左侧必须选择范围");
                scopeMembers = modelCache.getMembers(useScopeDim).stream().map(Member::getNumber).collect(Collectors.toSet());
                iterateScope.put(useScopeDim, scopeMembers);
            } else {
                iterateScope.put(useScopeDim, scopeMembers);
            }
        }

        //4.报表未选的成员，项目配置的范围（若有交集）
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Dimensions already settled by the steps above keep their values. The remaining used
            // dimensions combine the report range and the examine scope.
            if (iterateScope.containsKey(dimNumber)) {
                continue;
            }
            Set<String> reportRange = checkRangeMap.get(dimNumber);
            Set<String> examineScopeRange = examineScope.get(dimNumber);
            if (useScopeDims.contains(dimNumber)) {
                if (CollectionUtils.isEmpty(examineScopeRange)) {
                    log.error("budget-examine-check:", "勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + dimNumber + "）选了成员，左侧必须选择范围");
                    examineScopeRange = modelCache.getMembers(dimNumber).stream().map(Member::getNumber).collect(Collectors.toSet());
                }
                iterateScope.put(dimNumber, examineScopeRange);
            } else {
                // Without an examine scope, the report range is used. If the report range is also
                // absent, the none member is used.
                if (CollectionUtils.isEmpty(examineScopeRange)) {
                    if (reportRange == null) {
                        iterateScope.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        iterateScope.put(dimNumber, reportRange);
                    }
                } else {
                    if (CollectionUtils.isEmpty(reportRange)) {
                        iterateScope.put(dimNumber, examineScopeRange);
                    } else {
                        // When both are present, only common members are iterated. For example,
                        // report {M1, M2} and scope {M2, M3} give {M2}. No overlap means the range
                        // cannot produce any checked cell.
                        Sets.SetView<String> intersection = Sets.intersection(reportRange, examineScopeRange);
                        if (intersection.isEmpty()) {
                            return null;
                        }
                        iterateScope.put(dimNumber, intersection);
                    }
                }
            }
        }

        return iterateScope;
    }

    /**
     * 根据迭代范围和表达式引用的成员生成cube的维度与成员
     *
     * @return Map<String, Set < String>>
     */
    private Map<String, Set<String>> calcCubeMembers(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {
        // Starts from copies of the iteration sets, so adding referenced members does not widen
        // the iteration. For example, iterating {P1} while the expression also reads P0 gives a
        // cube of {P0, P1} with an iterator over {P1} only.
        Map<String, Set<String>> cubeMembers = Maps.newHashMapWithExpectedSize(16);
        iterateScope.forEach((dimNum, v) -> cubeMembers.put(dimNum, new HashSet<>(v)));
        Map<Long, Map<String, Set<String>>> exprRefMembers = examineBo.getExprRefMembers();
        for (Map.Entry<Long, Map<String, Set<String>>> entry : exprRefMembers.entrySet()) {
            for (Map.Entry<String, Set<String>> valueEntry : entry.getValue().entrySet()) {
                // Members referenced by all expressions are unioned per dimension. This creates
                // cube-only dimensions when an expression references a dimension that is not in
                // the iteration scope.
                cubeMembers.computeIfAbsent(valueEntry.getKey(), v -> new HashSet<>(16)).addAll(valueEntry.getValue());
            }
        }
        return cubeMembers;
    }

    /**
     * Builds one query for the main dataset and one for each item in another dataset. The main
     * query gets the iteration scopes of main-dataset dimensions, plus the members that
     * main-dataset items pick. Each other-dataset query uses, for each of its dimensions, the
     * item's picked member or else the iteration scope.
     */
    private List<ExamineDataQuery> genOlapQueryInfo(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {

        List<ExamineDataQuery> examineDataQueryList = Lists.newLinkedList();
        ExamineDataQuery mainDataSetQuery = new ExamineDataQuery(datasetId);
        // The sets are copied so that later changes to the main query do not reach iterateScope.
        iterateScope.forEach((k, v) -> {
            if (mainDatasetDims.contains(k)) {
                mainDataSetQuery.addScope(k, new HashSet<>(v));
            }
        });
        examineDataQueryList.add(mainDataSetQuery);

        for (ExamineItem examineItem : examineBo.getExamineItemList()) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, String> members = examineItem.getMembers();
            // Main-dataset items do not get their own query. Their picked members are added to the
            // single main query.
            if (datasetId.equals(itemDatasetId)) {
                for (Map.Entry<String, String> entry : members.entrySet()) {
                    if (mainDatasetDims.contains(entry.getKey())) {
                        mainDataSetQuery.addMember(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                ExamineDataQuery itemExamineDataQuery = new ExamineDataQuery(itemDatasetId);
                List<Dimension> dimensionList = modelCache.getDimensionList(itemDatasetId);
                for (Dimension dimension : dimensionList) {
                    String memNumber = members.get(dimension.getNumber());
                    if (memNumber != null) {
                        itemExamineDataQuery.addMember(dimension.getNumber(), memNumber);
                    } else {
                        // Dimensions the item leaves open follow the same iteration members as the
                        // main cube.
                        Set<String> itrMemNumber = iterateScope.get(dimension.getNumber());
                        itemExamineDataQuery.addScope(dimension.getNumber(), itrMemNumber);
                    }
                }
                examineDataQueryList.add(itemExamineDataQuery);
            }
        }

        return examineDataQueryList;
    }

    /**
     * 根据维度和成员创建cube
     */
    private Cube createCube(Map<String, Set<String>> cubeMembers, Map<String, Set<String>> iterateScope, List<FixMember> fixMemberList) {
        // Fixed dimensions leave both maps, which belong to the caller, so they are neither cube
        // axes nor iterated. They are kept on the cube as fix members instead.
        for (FixMember fixMember : fixMemberList) {
            cubeMembers.remove(fixMember.getDimNumber());
            iterateScope.remove(fixMember.getDimNumber());
        }

        Cube cube = new Cube();
        List<kd.epm.eb.business.expr.Dimension> cubeDimensionList = Lists.newArrayListWithExpectedSize(16);
        CubeIterator cubeIterator = new CubeIterator();
        cube.setDimensionList(cubeDimensionList);
        cube.setFixMemberList(fixMemberList);
        cube.setIterator(cubeIterator);

        // Walking dimensions in business-model order numbers cube dimensions 1, 2, 3… without
        // gaps. Dimensions not in cubeMembers are skipped and take no sequence number.
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(datasetId));
        int seq = 1;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> memNumbers = cubeMembers.get(dimNumber);
            Set<String> itrMemNumbers = iterateScope.get(dimNumber);
            if (memNumbers == null) {
                continue;
            }

            List<kd.epm.eb.business.expr.Member> itrMemberList = Lists.newArrayListWithExpectedSize(itrMemNumbers.size());
            kd.epm.eb.business.expr.Dimension cubeDimension = new kd.epm.eb.business.expr.Dimension(dimNumber, seq++, memNumbers.size());

            // Sorting gives a stable member order. Only members that addMember accepts and that
            // are also in the iteration scope go to the iterator. The rest are addressable but
            // never visited.
            memNumbers.stream().sorted().forEach(memNumber -> {
                kd.epm.eb.business.expr.Member member = cubeDimension.addMember(memNumber);
                if (member != null && itrMemNumbers.contains(memNumber)) {
                    itrMemberList.add(member);
                }
            });
            cubeDimension.setNoneNumber(dimension.getNoneNumber());
            cubeDimensionList.add(cubeDimension);
            cubeIterator.addDimension(dimNumber, itrMemberList);
        }
        return cube;
    }

    /**
     * A shared SimpleDateFormat is not thread-safe, so every use synchronizes on this instance.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * String.matches needs the whole cell value to fit this pattern before the value is turned
     * into a date string.
     */
    private static final String OA_MATCHES = "/OADate\\(\\d+\\)/";

    /**
     * 构造DataReader
     *
     * @param cube 当前的立方体
     * @return {@link DataReader}
     */
    private DataReader createDataReader(Cube cube, List<ExamineDataQuery> examineDataQueryList) {
        // Cube dimensions fix the coordinate order for every stored value. Fixed dimensions are
        // not part of it, so cell members for them are ignored.
        List<kd.epm.eb.business.expr.Dimension> dimensionList = cube.getDimensionList();
        List<FixMember> fixMemberList = cube.getFixMemberList();
        Map<String, String> fixMemberMap = fixMemberList.stream().collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        Coordy coordy = new Coordy(dimensionList);
        DataReader dataReader = new DataReader(coordy);

        for (ExamineDataQuery examineDataQuery : examineDataQueryList) {
            Map<String, Set<String>> queryScopes = examineDataQuery.getQueryScopes();
            // Looks up non-leaf rules using the main datasetId and the query's scopes. When there
            // are none, a plain query is enough. Otherwise the query runs through the rule
            // calculation with rule filtering switched on.
            List<RuleDto> notLeafRule = RuleFindService.getInstance().findNotLeafRuleByScope(modelId, datasetId, queryScopes);
            QueryRequest request = new QueryRequest(modelId, examineDataQuery.getDatasetId(), queryScopes);
            List<BGCell> bgCells;
            if (notLeafRule.isEmpty()) {
                bgCells = OlapCommService.getInstance().queryList(request);
            } else {
                AlgoCalcRequest algoCalcRequest = AlgoCalcRequest.of(request);
                algoCalcRequest.setRules(notLeafRule);
                algoCalcRequest.getOptions().setNeedFilterRule(true);
                bgCells = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            }
            // An empty query simply adds no data. The reader can still end up empty, which
            // doExamineCheck handles separately.
            if (bgCells.isEmpty()) {
                continue;
            }

            for (BGCell bgCell : bgCells) {
                kd.epm.eb.business.expr.Member[] members = new kd.epm.eb.business.expr.Member[dimensionList.size()];
                for (int i = 0; i < dimensionList.size(); i++) {
                    kd.epm.eb.business.expr.Dimension dimension = dimensionList.get(i);
                    // A cell without a member for a cube dimension is placed at that dimension's
                    // none member.
                    String memNumber = bgCell.getMemberMap().get(dimension.getNumber());
                    if (StringUtils.isEmpty(memNumber)) {
                        memNumber = dimension.getNoneNumber();
                    }
                    members[i] = dimension.getMember(memNumber);
                }

                Object value = bgCell.getValue();
                // Matching strings are converted by ConvertUtils.from and formatted as yyyy/MM/dd,
                // so date cells reach the evaluator in one text form.
                if (value instanceof String && ((String) value).matches(OA_MATCHES)) {
                    synchronized (simpleDateFormat) {
                        value = simpleDateFormat.format(ConvertUtils.from((String) value));
                    }
                }

                dataReader.addData(members, value);
            }
        }

        return dataReader;
    }

    /**
     * Main row of the item being built. genExamineResultItem sets it, and the comparison branch of
     * fillExpr fills in its left, right and difference values while rows are built for the same
     * point.
     */
    ExamineCheckResultRow mainRow;

    /**
     * Evaluates the examine expression at each iterated cube point and collects one result item
     * for each point that has data. Tolerance checks first wrap the numeric comparisons. If no
     * point produced an item, a last evaluation that ignores nulls decides pass or fail. The
     * overall status then follows the examine's behavior setting.
     */
    private ExamineCheckResultForExamine doExamineCheck(ExamineBo examineBo, DataReader dataReader, Cube cube) {
        IExpress beginExpr = examineBo.getExpr();
        IExpress execExpr = beginExpr;
        Evaluator evaluator = new Evaluator();
        evaluator.setDataReader(dataReader);
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        evaluator.setCube(cube);
        evaluator.setMainDim(examineBo.getExamineDto().getMainDimension());
        evaluator.setTemplateIdToNumMap(templateIdToNumMap);
        evaluator.setModelCache(modelCache);
        // The expression must be initialised against this evaluator before replaceExpr runs,
        // because the wrappers are initialised with the same evaluator.
        execExpr.init(evaluator);
        ExamineCheckTypeEnum examineCheckTypeEnum = examineBo.getExamineDto().getExamineCheckTypeEnum();
        BigDecimal tolerance = examineBo.getExamineDto().getTolerance();
        // Only absolute and relative checks apply the tolerance. Every other check type evaluates
        // the original expression.
        if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE
                || examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
            execExpr = replaceExpr(tolerance, beginExpr, examineCheckTypeEnum, evaluator);
        }

        CubeIterator cubeIterator = cube.getIterator();
        boolean pass = true;
        ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
        examineCheckResultForExamine.setExamineNumber(examineBo.getExamineDto().getNumber());
        examineCheckResultForExamine.setExamineId(examineBo.getExamineDto().getId());
        examineCheckResultForExamine.setExamineDto(examineBo.getExamineDto());
        List<FixMember> fixMemberList = cube.getFixMemberList();
        // Fixed members are what all items of this result share. The iterator's dimensions are the
        // ones that vary, in the order of each item's member list, which combine relies on.
        Map<String, String> sameMembers = fixMemberList.stream().collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        examineCheckResultForExamine.setSameMembers(sameMembers);
        examineCheckResultForExamine.setDiffDimensions(cubeIterator.getDimNumbers());
        examineCheckResultForExamine.setMemberKeyUsedDimMap(examineBo.getMemberKeyUsedDimMap());

        if (!dataReader.isEmpty()) {
            while (cubeIterator.hasNext()) {
                kd.epm.eb.business.expr.Member[] currentMembers = cubeIterator.next();
                evaluator.setCurrentMembers(currentMembers);
                // Clearing the median cache stops values cached at one point from being reused at
                // the next.
                evaluator.getMedianCache().clear();
                // The flag is reset before each evaluation. Points where it is still true
                // afterwards produce no item and do not affect pass.
                evaluator.setAllNull(true);
                boolean result = (Boolean) execExpr.calc(evaluator);
                if (evaluator.isAllNull()) {
                    continue;
                }
                // Any failing point makes the examine fail.
                pass = pass && result;
                ExamineCheckResultItem examineCheckResultItem = genExamineResultItem(examineBo, execExpr, evaluator, result);
                examineCheckResultForExamine.addExamineCheckResultItem(examineCheckResultItem);
            }
        } else {
            // With no data, the first point is still set as current, so the null-ignoring pass
            // below has coordinates to evaluate.
            if (cubeIterator.hasNext()) {
                evaluator.setCurrentMembers(cubeIterator.next());
            }
        }

        //没有检查结果时，忽略空值再计算一次
        if (examineCheckResultForExamine.getExamineCheckResultItemList().isEmpty() && evaluator.getCurrentMembers() != null) {
            // This runs only when no item was produced, at the last point visited or the first
            // point when there was no data. When the cube has no point at all, currentMembers
            // stays null and pass stays true.
            evaluator.setIgnoreNull(true);
            pass = (Boolean) execExpr.calc(evaluator);
            if (!pass) {
                ExamineCheckResultItem examineCheckResultItem = genExamineResultItem(examineBo, execExpr, evaluator, false);
                examineCheckResultForExamine.addExamineCheckResultItem(examineCheckResultItem);
            }
        }

        if (pass) {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
        } else {
            // HINT maps to NoPassIgnore, POSTIL to NoPassCanAnnotation, and any other behavior to
            // NoPass.
            if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.HINT) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassIgnore);
            } else if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL) {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);
            } else {
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPass);
            }
        }
        return examineCheckResultForExamine;
    }

    /**
     * Walks the expression, replacing each boolean comparison of two numeric operands with an
     * absolute or relative compare node that takes the tolerance. Condition branches, meaning the
     * first left and first right, and every AND/OR argument are rewritten in place in the tree
     * held by examineBo. A top-level comparison is wrapped only in the returned value. Other node
     * types come back unchanged.
     */
    private IExpress replaceExpr(BigDecimal tolerance, IExpress beginExpr, ExamineCheckTypeEnum examineCheckTypeEnum, Evaluator evaluator) {

        if (beginExpr instanceof ConditionExpr) {
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getLefts())) {
                ((ConditionExpr) beginExpr).getLefts().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getLefts().get(0), examineCheckTypeEnum, evaluator));
            }
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getRights())) {
                ((ConditionExpr) beginExpr).getRights().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getRights().get(0), examineCheckTypeEnum, evaluator));
            }
        } else if (beginExpr instanceof FunctionExpr) {
            String funName;
            if ((funName = ((FunctionExpr) beginExpr).getFunctionName()).equals("AND") || funName.equals("OR")) {
                for (int i = 0; i < ((FunctionExpr) beginExpr).getParams().size(); i++) {
                    ((FunctionExpr) beginExpr).getParams().set(i, replaceExpr(tolerance, ((FunctionExpr) beginExpr).getParams().get(i), examineCheckTypeEnum, evaluator));
                }
            }
        } else if (beginExpr instanceof BinaryExpr) {
            // Type.All counts as numeric, so operands whose type is only known at runtime still
            // get the tolerance.
            if (beginExpr.getReturnType() == Type.Boolean && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getLeft().getReturnType()) &&
                    checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getRight().getReturnType())) {
                IExpress[] params = new IExpress[]{beginExpr, new NumberExpr(tolerance)};
                if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE) {
                    AbsoluteCompareExpr absoluteCompareExpr = new AbsoluteCompareExpr(params);
                    absoluteCompareExpr.init(evaluator);
                    return absoluteCompareExpr;
                } else if (examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
                    RelativeCompareExpr relativeCompareExpr = new RelativeCompareExpr(params);
                    relativeCompareExpr.init(evaluator);
                    return relativeCompareExpr;
                }
            }
        }
        return beginExpr;
    }

    /**
     * Numeric here means Number or the catch-all All type.
     */
    private boolean checkReturnTypeIsNumber(Type type) {
        return type == Type.Number || type == Type.All;
    }

    /**
     * Builds one result item for the current cube point. The item gets a main row named
     * "name(number)", the current member numbers in cube dimension order, and child rows for the
     * expression tree.
     */
    private ExamineCheckResultItem genExamineResultItem(ExamineBo examineBo, IExpress beginExpr, Evaluator evaluator, boolean result) {
        ExamineCheckResultItem examineCheckResultItem = new ExamineCheckResultItem();

        // mainRow must be assigned before fillExpr runs, because a tolerance comparison writes its
        // left, right and difference values into this field.
        mainRow = new ExamineCheckResultRow();
        mainRow.setName(examineBo.getExamineDto().getName() + "(" + examineBo.getExamineDto().getNumber() + ")");
        mainRow.setCheckResult(result ? ExamineRowCheckResultEnum.Pass : ExamineRowCheckResultEnum.NoPass);
        examineCheckResultItem.setMainRow(mainRow);
        //记录成员的维度值
        kd.epm.eb.business.expr.Member[] currentMembers = evaluator.getCurrentMembers();
        List<String> itrMemberList = Arrays.stream(currentMembers).map(kd.epm.eb.business.expr.Member::getNumber).collect(Collectors.toList());
        examineCheckResultItem.setItrMemberList(itrMemberList);

        List<ExamineCheckResultRow> examineCheckResultRows = fillExpr(examineBo, beginExpr, evaluator, false);

        if (beginExpr.getReturnType() == Type.Boolean) {
        }


        examineCheckResultItem.setChildRow(examineCheckResultRows);
        return examineCheckResultItem;
    }

    /**
     * @param iExpress express
     * @param evaluator 上下文
     * @param collect   收集往上一层收集调用一次
     * @return {@link List}<{@link ExamineCheckResultRow}>
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, IExpress iExpress, Evaluator evaluator, boolean collect) {
        // collect is true only for the comparison directly under an absolute or relative compare
        // node. So only tolerance checks fill the main row's values. Node types not listed here
        // add no rows.
        if (iExpress instanceof ConditionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (ConditionExpr) iExpress, evaluator));
        } else if (iExpress instanceof BinaryExpr) {
            return fillExpr(examineBo, (BinaryExpr) iExpress, evaluator, collect);
        } else if (iExpress instanceof FunctionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (FunctionExpr) iExpress, evaluator));
        } else if (iExpress instanceof MemberGroupExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (MemberGroupExpr) iExpress, evaluator));
        } else if (iExpress instanceof AbsoluteCompareExpr || iExpress instanceof RelativeCompareExpr) {
            IExpress[] args;
            if (iExpress instanceof AbsoluteCompareExpr) {
                args = ((AbsoluteCompareExpr) iExpress).getArgs();
            } else {
                args = ((RelativeCompareExpr) iExpress).getArgs();
            }
            // The wrapper itself adds no row. Its first argument, the original comparison, is
            // filled with collect set.
            return fillExpr(examineBo, args[0], evaluator, true);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * A conditional becomes one row holding its value. Its children are the condition's rows
     * followed by the rows of the branch the condition selects: the first left when true,
     * otherwise the first right.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, ConditionExpr conditionExpr, Evaluator evaluator) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(conditionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(conditionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        currRow.setChildRows(childRows);
        childRows.addAll(fillExpr(examineBo, conditionExpr.getCondition(), evaluator, false));

        List<IExpress> values;
        Object calc = conditionExpr.getCondition().calc(evaluator);
        // Any result other than Boolean true, null included, selects the right branch.
        if (calc instanceof Boolean && ((Boolean) calc)) {
            values = conditionExpr.getLefts();
        } else {
            values = conditionExpr.getRights();
        }
        if (CollectionUtils.isNotEmpty(values)) {
            IExpress express = values.get(0);
            childRows.addAll(fillExpr(examineBo, express, evaluator, false));
        }

        return currRow;
    }

    /**
     * A function call becomes one row with its value, and each parameter's rows become its
     * children.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, FunctionExpr functionExpr, Evaluator evaluator) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(functionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(functionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        currRow.setChildRows(childRows);
        List<IExpress> params = functionExpr.getParams();
        if (params != null) {
            for (IExpress param : params) {
                childRows.addAll(fillExpr(examineBo, param, evaluator, false));
            }
        }
        return currRow;
    }

    /**
     * Gathers the rows of both operands. A boolean comparison wraps them in a row of its own,
     * while an arithmetic node passes them straight up, so only comparisons and other structural
     * nodes appear as levels in the report.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, BinaryExpr binaryExpr, Evaluator evaluator, boolean collect) {

        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        childRows.addAll(fillExpr(examineBo, binaryExpr.getLeft(), evaluator, false));
        childRows.addAll(fillExpr(examineBo, binaryExpr.getRight(), evaluator, false));

        //比较表达式只有没有比较节点层级往上收集数据
        if (collect) {
            Object leftCalc = binaryExpr.getLeft().calc(evaluator);
            Object rightCalc = binaryExpr.getRight().calc(evaluator);
            String difference = null;
            // The difference is left minus right, with a missing side counting as zero. For
            // example, 120 and 100 give 20, and null and 5 give -5. When both sides are null, the
            // difference stays null and shows as "null".
            if (leftCalc != null || rightCalc != null) {
                if (leftCalc == null) {
                    difference = handValue(Convert.toBigDecimal(rightCalc).multiply(BigDecimal.valueOf(-1.0)));
                } else if (rightCalc == null) {
                    difference = handValue(Convert.toBigDecimal(leftCalc));
                } else {
                    difference = handValue(Convert.toBigDecimal(leftCalc).subtract(Convert.toBigDecimal(rightCalc)));
                }
            }
            mainRow.setLeftValue(handValue(binaryExpr.getLeft().calc(evaluator)));
            mainRow.setRightValue(handValue(binaryExpr.getRight().calc(evaluator)));
            mainRow.setDifference(handValue(difference));
        }


        if (binaryExpr.getReturnType() == Type.Boolean) {
            ExamineCheckResultRow currRow = new ExamineCheckResultRow();
            currRow.setName(binaryExpr.getShowString(evaluator));
            currRow.setLeftValue(handValue(binaryExpr.calc(evaluator)));
            currRow.setChildRows(childRows);
            return Lists.newArrayList(currRow);
        } else {
            return childRows;
        }
    }

    /**
     * A member group is a leaf row. It carries its value, its member key, the relate flag of the
     * matching examine item for the current range, and its real members by dimension.
     * getExamineItemMap must hold the key, and a dimension repeated among real members makes
     * Collectors.toMap throw.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, MemberGroupExpr memberGroupExpr, Evaluator evaluator) {
        ExamineCheckResultRow childRow = new ExamineCheckResultRow();
        childRow.setName(memberGroupExpr.getShowString(evaluator));
        childRow.setLeftValue(handValue(memberGroupExpr.calc(evaluator)));
        childRow.setMemberKey(memberGroupExpr.getMemberKey());
        childRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        Map<String, String> diffMembers = memberGroupExpr.getRealMembers().stream()
                .collect(Collectors.toMap(MemberExpr::getDimNumber, MemberExpr::getNumber));
        childRow.setDiffMembers(diffMembers);
        return childRow;
    }

    /**
     * Null becomes the text "null". BigDecimals drop trailing zeros and avoid exponent form, so
     * 100.00 and 1E+2 both become "100". Anything else uses toString.
     */
    private String handValue(Object calc) {
        if (calc == null) {
            return "null";
        }
        if (calc instanceof BigDecimal) {
            return ((BigDecimal) calc).stripTrailingZeros().toPlainString();
        }
        return calc.toString();
    }

    // *******************************getter、setter方法******************************* //

    public void setModelId(Long modelId) {
        this.modelId = modelId;
        // The model cache is looked up again each time the model changes. The main dataset
        // dimensions are refreshed whenever datasetId is already set.
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        setMainDatasetDims();
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
        setMainDatasetDims();
    }

    /**
     * mainDatasetDims is filled only once both the cache and the dataset id exist, so setModelId
     * and setDatasetId may be called in either order.
     */
    private void setMainDatasetDims() {
        if (modelCache != null && datasetId != null) {
            mainDatasetDims = modelCache.getDimensionMap(datasetId).keySet();
        }
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setExamineBoList(List<ExamineBo> examineBoList) {
        this.examineBoList = examineBoList;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }
}
