/*
 * Finds the business rule whose left-hand scope matches one report cell, and builds a
 * ReportShowBizRuleBo that shows the rule's left and right members with their values.
 * getReportShowBizRuleBo checks the cell's budget period, then tests the cached rules of the
 * cell's business model in order with hasRelationBoolean and the leaf and virtual-member checks,
 * and returns the first match. createReportShowBizRuleBo reads the left member key from the
 * eb_bizrulesetacc table and groups every member scope by dataset and member key in
 * reorganByDataSetId. toReportShowMemberBo turns those scopes into member bos, and each bo's value
 * is then summed from OLAP cells. A left cell that is not an all-leaf cell is computed through the
 * rules; every other cell is read with a plain query. When an analysis context is given, a
 * per-dataset context is placed on OlapContext around each query and cleared in a finally block.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and keeps no state of its own. Each method gets the model cache
 * through ModelCacheContext.getOrCreate with the model id.
 */
public class ShowBizRuleUtils {

    /**
     * Resolves the dataset from the cell's Account member and delegates to the dataset-based
     * overload. The map must hold an Account entry whose member exists in the model cache.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(
            Map<String, String> dimensionAndMemberNumberMap,
            Long modelIdLong,
            AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList =
                modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        // Only the counts are compared, not the keys. For example, a dataset with 8 dimensions and
        // a map with 7 entries returns null, which means "no rule shown".
        if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
            return null;
        }
        return getReportShowBizRuleBo(dimensionAndMemberNumberMap,
                accountMember.getDatasetId(),
                modelIdLong, analysisContext);
    }

    public static ReportShowBizRuleBo getReportShowBizRuleBo(
            Map<String, String> dimensionAndMemberNumberMap,
            Long dataSetIdLong,
            Long modelIdLong,
            AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // A budget period member number of exactly "_" yields no rule; isNotBlank also guards
        // against a missing period entry.
        if (StringUtils.isNotBlank(budgetPeriodMemberNumberString)
                && budgetPeriodMemberNumberString.equals("_")) {
            return null;
        }

        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
        // The order of this cached list decides which rule wins when several rules match, because
        // the loop returns the first one.
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRuleFromCache2(busModelIdLong);

        // Leafness is computed once for the whole cell against the business model's views and then
        // reused for every rule.
        boolean leafBoolean = leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);

        for (RuleDto ruleDto : ruleDtoList) {
            LeafFeature leafFeature = ruleDto.getLeafFeature();
            Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();
            // Skips rules whose leaf feature conflicts with the cell, or whose left scope lists
            // members for a dimension but not the cell's member.
            if (!hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap,
                                leafBoolean, leafFeature)) {
                continue;
            }
            // A rule marked LEAF is also skipped when any cell member is one of its dimension's
            // view members, even though the leaf test passed.
            if (ruleDto.getLeafFeature() == LeafFeature.LEAF
                        && containVirtualMemberBoolean(dimensionAndMemberNumberMap,
                        modelCacheHelper)) {
                continue;
            }
            // No template id is passed here, so the rule-based value lookup in getCellPojo asks
            // the rule service for template rules with a null template id.
            return createReportShowBizRuleBo(modelIdLong, null,
                                dimensionAndMemberNumberMap, ruleDto, analysisContext);
        }
        return null;
    }

    /**
     * Collects the numbers of each dimension's view members and returns true at the first cell
     * member found among them. An empty map returns false. The set is rebuilt for every entry on
     * every call.
     */
    public static boolean containVirtualMemberBoolean(
                Map<String, String> dimensionAndMemberNumberMap,
                IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            Set<String> virtualMemberNumberStringSet =
                        modelCacheHelper.getDimension(entry.getKey()).getViewMember().stream()
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
            if (virtualMemberNumberStringSet.contains(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the rule's metadata, builds the member bos and then fills in their values. Throws
     * KDBizException "build error" when no member bo carries the left member key.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelIdLong,
                                        Long templateIdLong,
                                        Map<String, String> dimensionAndMemberNumberMap,
                                        RuleDto ruleDto, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
        reportShowBizRuleBo.setId(ruleDto.getId());
        reportShowBizRuleBo.setName(ruleDto.getName());
        reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
        reportShowBizRuleBo.setNumber(ruleDto.getNumber());
        // Stores the main dimension by number, because toReportShowMemberBo compares dimension
        // numbers to choose each member's display name.
        reportShowBizRuleBo.setMainDimensionNum(modelCacheHelper.getDimension(ruleDto.getMainDimensionId()).getNumber());
        reportShowBizRuleBo.setFunction(ruleDto.getFunctions());

        // The left member key is read from the database on every call, not from the cached
        // RuleDto.
        String leftMemberKey = getLeftMemberKey(ruleDto);
        Long leftDataSetId = getCurrentDataSetId(modelCacheHelper, dimensionAndMemberNumberMap);

        Map<String, Long> mainViewMap;
        // If any cell member is an analyze member, the views come from the per-dimension analyze
        // views. Otherwise they are the plain views of the left dataset. This map is later reused
        // for right items that live in the same dataset.
        if (analyzeBoolean(modelIdLong, dimensionAndMemberNumberMap)) {
            mainViewMap = getAnalyzeViewMap(modelCacheHelper, dimensionAndMemberNumberMap);
        }else {
            mainViewMap = modelCacheHelper.getViewsByDataSet(leftDataSetId);
        }

        // 数据集及成员Key-【维度-维度成员】
        Map<Long, Map<String, Map<String, Set<String>>>> datasetToMemberKeyToDimNumberToMemberNumber =
                    reorganByDataSetId(ruleDto, modelCacheHelper,
                                leftMemberKey, leftDataSetId, mainViewMap, dimensionAndMemberNumberMap);

        // The result comes back as a flat list. The left/right split below relies only on the
        // isLeft flag, which toReportShowMemberBo sets by comparing member keys.
        List<ReportShowBizRuleMemberBo> memberBoList = toReportShowMemberBo(modelCacheHelper, leftMemberKey,
                    reportShowBizRuleBo.getMainDimensionNum(), datasetToMemberKeyToDimNumberToMemberNumber);

        //获取右侧成员
        List<ReportShowBizRuleMemberBo> rightMemberBoList = memberBoList.stream()
                .filter(bo -> !bo.isLeft()).collect(Collectors.toList());
        reportShowBizRuleBo.setRightMembers(rightMemberBoList);

        //获取左侧成员
        Optional<ReportShowBizRuleMemberBo> left = memberBoList.stream()
                .filter(ReportShowBizRuleMemberBo::isLeft).findFirst();
        // reorganByDataSetId always stores leftMemberKey under leftDataSetId, so a left bo exists
        // whenever that key's scope reaches toReportShowMemberBo.
        if(!left.isPresent()){
            throw new KDBizException("build error");
        }
        reportShowBizRuleBo.setLeftMember(left.get());

        // The left member is added first, so index 0 is the left member and every index above 0 is
        // a right member. The lambda below relies on this.
        List<ReportShowBizRuleMemberBo> needQueryMemberBo = new ArrayList<>(16);
        needQueryMemberBo.add(reportShowBizRuleBo.getLeftMember());
        needQueryMemberBo.addAll(reportShowBizRuleBo.getRightMembers());

        for (int i = 0; i < needQueryMemberBo.size(); i++) {
            ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = needQueryMemberBo.get(i);
            Map<String, Set<String>> dimensionAndMemberStringSetMap =
                        reportShowBizRuleMemberBo.getDimToMemMap();
            // A member without a scope map counts as zero and is not queried.
            if (dimensionAndMemberStringSetMap == null) {
                reportShowBizRuleMemberBo.setValue(BigDecimal.ZERO);
                continue;
            }

            // 左侧非明细单元格按规则计算取数，其余直接查询
            List<CellPojo> cellPojoList = LambdaUtils.apply(LambdaUtils.getParamPojo(i), paramPojo -> {
                int indexInt = (int) paramPojo.get(0);
                // Right members and all-leaf left members are read with a plain query in their own
                // dataset. The leaf test sees only the single-member dimensions, because
                // getDimNumberToMemberNumber leaves out dimensions that have several members.
                if (indexInt > 0 || leafBoolean(modelIdLong, reportShowBizRuleMemberBo.getDimNumberToMemberNumber())) {
                    return getCellPojo(dimensionAndMemberStringSetMap,
                                modelCacheHelper.getModelobj().getId(),
                                reportShowBizRuleMemberBo.getDataSetId(), analysisContext);
                }
                // A left cell that is not all-leaf is computed by running the rule together with
                // the template's rules, using the main view map.
                return getCellPojo(modelIdLong, templateIdLong, ruleDto, mainViewMap,
                                dimensionAndMemberStringSetMap, analysisContext);
            });

            // Sums every returned cell. For example, values "10" and "2.5" give 12.5. An empty
            // result list leaves the bo's value unset rather than setting it to zero.
            if (CollectionUtils.isNotEmpty(cellPojoList)) {
                BigDecimal bigDecimal = BigDecimal.ZERO;
                for (CellPojo pojo : cellPojoList) {
                    String valueString = pojo.getValueString();
                    BigDecimal value = ConvertUtils.toDecimal(valueString);
                    bigDecimal = bigDecimal.add(value);
                }
                reportShowBizRuleMemberBo.setValue(bigDecimal);
            }
        }
        return reportShowBizRuleBo;
    }

    /**
     * Builds a view map from the base views of the account's dataset. Dimensions whose member is
     * not an analyze member keep their base view. Each analyze member that resolves to a view
     * stores that view, and the loop goes on with the remaining dimensions.
     */
    private static Map<String, Long> getAnalyzeViewMap(IModelCacheHelper modelCacheHelper,
                Map<String, String> dimNumberToMemberNumber) {
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelCacheHelper
                .getModelobj().getId(), dimNumberToMemberNumber.get(SysDimensionEnum.Account.getNumber()));
        Map<String, Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(dataset.getId());
        Map<String, Long> maps = Maps.newLinkedHashMap();
        for(Map.Entry<String, String> entry: dimNumberToMemberNumber.entrySet()){
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();

            Long baseViewId = baseViewMap.get(dimNumber);
            // The member is looked up inside the dimension's base view for this dataset.
            Member member = modelCacheHelper.getMember(entry.getKey(),baseViewId, memNumber);
            if(!member.isAnalyzeMember()){
                maps.put(dimNumber, baseViewId);
                continue;
            }
            Long viewId = modelCacheHelper.getAnalyzeMemberViewId(baseViewId,member);
            // When an analyze member has no view, nothing is put for that dimension, so the
            // returned map has no entry for it at all.
            if(viewId != null){
                maps.put(dimNumber,viewId );
                continue;
            }
        }
        return maps;
    }

    /**
     * Walks the datasets in insertion order, with the left dataset first, and builds one member bo
     * for each member key. Dimensions are visited in the order given by getDimensionNums for that
     * dataset. Member keys inside one dataset come from a HashMap, so their order is not fixed.
     */
    private static List<ReportShowBizRuleMemberBo> toReportShowMemberBo(IModelCacheHelper modelCache,
                String leftMemberKey, String mainDimNum,
                Map<Long, Map<String, Map<String, Set<String>>>> datasetToMemberKeyToDimNumberToMemberNumber) {
        List<ReportShowBizRuleMemberBo> memberBoList = Lists.newLinkedList();
        for (Map.Entry<Long, Map<String, Map<String, Set<String>>>> entry : datasetToMemberKeyToDimNumberToMemberNumber.entrySet()) {
            Long dataSetId = entry.getKey();
            String[] dimensionNumberStringArray = modelCache.getDimensionNums(dataSetId);

            Map<String, Map<String, Set<String>>> memberKeyToDimNumberToMemberNumber =
                        entry.getValue();

            for (Map.Entry<String, Map<String, Set<String>>> memberKeyEntry : memberKeyToDimNumberToMemberNumber.entrySet()) {
                Map<String, Set<String>> currentDimensionAndMemberNumberMap = memberKeyEntry.getValue();
                String memberNameString = null;
                HashMap<String, String> dimNumberToMemberNumber = new HashMap<>(16);

                // 放入成员bo
                ReportShowBizRuleMemberBo reportShowBizRuleMemberBo
                            = new ReportShowBizRuleMemberBo();
                for (String dimensionNumberString : dimensionNumberStringArray) {
                    Set<String> currentMemberNumberSet =
                            currentDimensionAndMemberNumberMap.get(dimensionNumberString);
                    // The display name is taken from the first member in the main dimension's set.
                    // When that set has several members, the set's iteration order decides which
                    // one is used.
                    if (mainDimNum.equals(dimensionNumberString)) {
                        memberNameString = modelCache.getMember(dimensionNumberString,
                                        currentMemberNumberSet.iterator().next()).getName();
                    }

                    // Only dimensions with exactly one member go into the single-member map. A
                    // dimension that is missing or has several members, for example Entity {E1,
                    // E2}, marks the bo as not traceable and is left out of that map.
                    if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
                        dimNumberToMemberNumber.put(dimensionNumberString, currentMemberNumberSet.iterator().next());
                        continue;
                    }

                    reportShowBizRuleMemberBo.setCanTraceBack(false);
                }

                reportShowBizRuleMemberBo.setDataSetId(dataSetId);
                reportShowBizRuleMemberBo.setDimensionNums(dimensionNumberStringArray);
                reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
                reportShowBizRuleMemberBo.setDimToMemMap(currentDimensionAndMemberNumberMap);
                reportShowBizRuleMemberBo.setName(memberNameString);
                reportShowBizRuleMemberBo.setMemberKey(memberKeyEntry.getKey());
                // The left flag depends only on the member key, not on the dataset the scope was
                // grouped under.
                if (leftMemberKey.equals(memberKeyEntry.getKey())) {
                    // 左侧的
                    reportShowBizRuleMemberBo.setLeft(true);
                }
                memberBoList.add(reportShowBizRuleMemberBo);
            }
        }
        return memberBoList;
    }

    /**
     * Maps the cell's Account member to its dataset. Throws KDBizException with the account number
     * when the cache does not know that member.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache,
            Map<String, String> dimensionAndMemberNumberMap) {
        Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMemb == null) {
            throw new KDBizException(ResManager.loadResFormat(
                    "获取科目成员%1失败", "BizRuleOptimizePlugin_2", "epm-eb-formplugin",
                    dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
        }
        return accountMemb.getDatasetId();
    }

    /**
     * Uses the first account member in the scope, in set iteration order, to choose the dataset. A
     * scope without account members stays in the left dataset; for example, an item that filters
     * only Entity resolves to leftDataSetId.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache,
            Map<String, Set<String>> cellScope, Long leftDataSetId) {
        Long currentDataSetId = leftDataSetId;
        Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(accountMembers)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                    accountMembers.iterator().next());
            currentDataSetId = accountMember.getDatasetId();
        }
        return currentDataSetId;
    }

    /**
     * Reads the single eb_bizrulesetacc row flagged isleft for this rule and returns its memberkey
     * column.
     */
    private static String getLeftMemberKey(RuleDto ruleDto) {
        DynamicObject leftObj = QueryServiceHelper.queryOne(
                "eb_bizrulesetacc", "memberkey",
                new QFilter[]{new QFilter("isleft", "=", true),
                        new QFilter("ruleid", "=", ruleDto.getId())});
        return leftObj.getString("memberkey");
    }

    /**
     * Returns dataset id → member key → dimension number → member numbers. The left cell is
     * entered first, as one member per dimension, and then each right page member key is placed
     * under the dataset that its account scope points to.
     */
    private static Map<Long, Map<String, Map<String, Set<String>>>>
                reorganByDataSetId(RuleDto ruleDto, IModelCacheHelper modelCache,
                String leftMemberKey, Long leftDataSetId, Map<String, Long> mainViewMap, 
            Map<String, String> leftCellScope) {
        Map<Long, Map<String, Map<String, Set<String>>>>
                datasetToMemberKeyToDimNumberToMemberNumber =
                Maps.newLinkedHashMap();
        Map<String, Map<String, Set<String>>> memberKeyRightMembers = ruleDto.getRightPageMembers();
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();

        List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two right items
        // with the same member key fail the build here. The same holds for two functions with the
        // same function key below.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap =
                ruleRightItemDtoList.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));

        List<RuleFunction> functions = ruleDto.getFunctions();
        Map<String, RuleFunction> functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey,
                v -> v));

        // 放入左侧成员
        Map<String, Map<String, Set<String>>> leftMemberKeyToScopeMap =
                datasetToMemberKeyToDimNumberToMemberNumber.computeIfAbsent(leftDataSetId, v -> new HashMap<>(16));

        Map<String, Set<String>> stringSetMap =
                leftMemberKeyToScopeMap.computeIfAbsent(leftMemberKey, v -> new HashMap<>(16));

        for (Map.Entry<String, String> entry : leftCellScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = stringSetMap.computeIfAbsent(dimNumber, v -> new LinkedHashSet<>());
            members.add(entry.getValue());
        }

        if (memberKeyRightMembers != null) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : memberKeyRightMembers.entrySet()) {
                String memberKey = entry.getKey();
                // The offset is looked up by member key and may be null, which means no period
                // shift.
                Integer offsetSize = offsetMap.get(memberKey);
                RuleRightItemDto ruleRightItemDto = ruleRightItemDtoMap.get(memberKey);

                //影响数据集
                Map<String, Set<String>> dimToMemberPair = ruleRightItemDto.getFilterRefMemberMap();
                if (dimToMemberPair == null) {
                    dimToMemberPair = entry.getValue();
                }
                Long currentDataSetId = getCurrentDataSetId(modelCache, dimToMemberPair, leftDataSetId);

                List<Dimension> currentDimensionList = modelCache.getDimensionList(currentDataSetId);
                Map<String, Map<String, Set<String>>> memberKeyToDimNumberToMemberNumber =
                        datasetToMemberKeyToDimNumberToMemberNumber.computeIfAbsent(currentDataSetId, k -> new HashMap<>(16));

                Map<String, Set<String>> dimNumberToMemberNumber = new HashMap<>(16);

                // The skip-dimension list marks the dimensions whose members are resolved by the
                // item's function. No list means no dimension is resolved that way.
                List<String> needAnalyzeDim = LambdaUtils.get(() -> {
                    if (ruleRightItemDto.getSkipDimList() == null) {
                        return Collections.emptyList();
                    }
                    return ruleRightItemDto.getSkipDimList();
                });

                // Builds the scope over the dimensions of the item's own dataset. That dataset may
                // differ from the left cell's, so each dimension falls back to the left member or
                // to the dimension's none member.
                for (Dimension dimension : currentDimensionList) {
                    if ((SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
                            && (offsetSize != null && offsetSize != 0L)) {
                        String memberNumber = leftCellScope.get(dimension.getNumber());
                        Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, offsetSize);
                        // When the cache finds no period at that offset from the left cell's
                        // period, the period dimension is left out of this item's scope.
                        if (memberOffset != null) {
                            // 直接放入偏移后的期间成员
                            dimNumberToMemberNumber.put(dimension.getNumber(), Sets.newHashSet(memberOffset.getNumber()));
                        }
                    }
                    else {
                        Set<String> memberNumber = dimToMemberPair.get(dimension.getNumber());
                        // Members listed by the item are copied into a new set, so later changes
                        // do not alter the RuleDto's own sets.
                        if ((!needAnalyzeDim.contains(dimension.getNumber()))
                                && (memberNumber != null)) {
                            // 不解析成员集合
                            dimNumberToMemberNumber.put(dimension.getNumber(), new HashSet<>(memberNumber));
                        }
                        else {
                            // 不关心的维度，使用左侧成员取替换
                            String leftMember =  leftCellScope.get(dimension.getNumber());
                            // The left cell may lack a dimension of another dataset; the
                            // dimension's none member is then used.
                            if (StringUtils.isBlank(leftMember)) {
                                leftMember =  dimension.getNoneNumber();
                            }
                            dimNumberToMemberNumber.put(dimension.getNumber(), Sets.newHashSet(leftMember));
                        }
                    }
                    // For a skip dimension, the item's referenced function expands the members
                    // chosen above. When the function key is not found, those members are kept as
                    // they are.
                    if (needAnalyzeDim.contains(dimension.getNumber())) {
                        String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
                        RuleFunction ruleFunction = functionMap.get(refFunctionKey);
                        if (ruleFunction != null) {
                            Map<String, Long> viewMap ;
                            // Items in the left dataset reuse the main view map, which may hold
                            // analyze views. Items in other datasets use that dataset's plain
                            // views.
                            if (currentDataSetId.equals(leftDataSetId)) {
                                viewMap = mainViewMap;
                            } else {
                                viewMap = modelCache.getViewsByDataSet(currentDataSetId);
                            }
                            Set<String> analyzeRealMember ;
                            analyzeRealMember = ruleFunction.analyzeRealMember(modelCache, viewMap,
                                    dimension.getNumber(), dimNumberToMemberNumber.get(dimension.getNumber()));
                            if (analyzeRealMember.isEmpty()) {
                                // 解析结果等于空，则认为不需要参与笛卡尔集
                                dimNumberToMemberNumber.remove(dimension.getNumber());
                            } else {
                                dimNumberToMemberNumber.put(dimension.getNumber(), analyzeRealMember);
                            }
                        }
                    }
                }
                // A later item with the same member key in the same dataset replaces the earlier
                // scope.
                memberKeyToDimNumberToMemberNumber.put(memberKey, dimNumberToMemberNumber);
            }
        }
        return datasetToMemberKeyToDimNumberToMemberNumber;
    }

    /**
     * Returns true only when every cell member, looked up in the business model's view for its
     * dimension, is a leaf and not an analyze member. An empty map gives true. A member that
     * cannot be found throws KDBizException.
     */
    public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap,
                IModelCacheHelper modelCacheHelper, Long busModelIdLong) {
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewIdLong, entry.getValue());
            if (member == null) {
                throw new KDBizException(String.format(
                            ResManager.loadResFormat("指定编码（ %1）的维度不存在，请检查",
                                "BizRuleOptimizePlugin_2", "epm-eb-formplugin"),
                        entry.getValue()));
            }
            if (!member.isLeaf() || member.isAnalyzeMember()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the same leaf test, but finds the business model through the dataset of the Account
     * member, so the map needs an Account entry. It has no not-found check.
     */
    public static boolean leafBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong,
                allDimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataset.getId());

        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewIdLong, entry.getValue());
            if (!member.isLeaf() || member.isAnalyzeMember()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first member that is an analyze member in the business model's view for
     * its dimension. An empty map gives false.
     */
    public static boolean analyzeBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong,
                allDimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataset.getId());

        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(busModelIdLong, entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewIdLong, entry.getValue());
            if (member.isAnalyzeMember()) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Matches a cell against a rule's left scope. A rule dimension with no members, or a cell
     * dimension the rule does not list, puts no limit on the match. For example, a left scope of
     * Entity {E1, E2} against Entity=E3 gives false.
     */
    public static boolean hasRelationBoolean(
                Map<String, String> allDimensionAndMemberNumberMap,
                Map<String, Set<String>> leftDimensionAndMemberNumberMap,
                Boolean leafBoolean, LeafFeature leafFeature) {
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {

            // The leaf checks sit inside the loop, so an empty cell map returns true whatever the
            // leaf feature is. A non-leaf cell with a LEAF rule, or a leaf cell with a NOTLEAF
            // rule, returns false.
            if (!leafBoolean && leafFeature == LeafFeature.LEAF) {
                return false;
            }

            if (leafBoolean && leafFeature == LeafFeature.NOTLEAF) {
                return false;
            }

            Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get(entry.getKey());
            if (CollectionUtils.isNotEmpty(formulaMemberStringSet)) {
                if (!formulaMemberStringSet.contains(entry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the scope's stored cells from the given dataset. A true result from
     * checkDimensionNoError ends the method with an empty list before any query runs.
     */
    private static List<CellPojo> getCellPojo(
                Map<String, Set<String>> dimensionAndMemberStringSetMap,
                Long modelIdLong, Long dataSetId, AnalysisContext analysisContext) {
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(dimensionAndMemberStringSetMap);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }
        List<BGCell> bgCellList;
        // The QueryRequest is used only on this branch. The analysis branch builds an
        // AlgoCalcRequest with no views and no rules.
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId, Collections.emptyMap(), dimensionAndMemberStringSetMap, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                // Clearing in finally removes the analysis context even when the query throws, so
                // it does not stay on OlapContext for later queries.
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Looks up the analysis cube dataset for the canvas, box and dataset. Returns null when there
     * is none, and buildAnalysisRequest then adds no analysis options.
     */
    private static AnalysisContext getAnalysisContext(AnalysisContext analysisContext, long datasetId) {
        Long canvasId = analysisContext.getAnalysisCanvasId();
        Long boxId = analysisContext.getAnalysisBoxId();
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
        if (canvasDataset != null) {
            return new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId, canvasDataset.getSeq());
        }
        return null;
    }

    private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext, long modelId, long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> queryDim, List<RuleDto> requestRules) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setRules(requestRules);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        // Analysis is switched on, and algo aggregation switched off, only when a context was
        // found.
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }

     /**
      * Computes the scope's values by running rules. The dataset comes from the first account
      * member, and an empty list is returned when the scope has no Account members or fails the
      * dimension check.
      */
     public static List<CellPojo> getCellPojo(
             Long modelIdLong, Long templateIdLong, RuleDto ruleDto, Map<String, Long> viewMap,
             Map<String, Set<String>> dimensionAndMemberStringSetMap, AnalysisContext analysisContext) {

        Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
        if(CollectionUtils.isEmpty(accountNums)) {
            return Collections.emptyList();
        }
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
        Long datasetId = dataset.getId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        Set<Long> templateRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempId(templateIdLong);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, true, templateRuleIdLongSet);
        // filterRuleByScope returns a new ArrayList, so the add below does not touch the rule
        // service's list.
        ruleDtoList = filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
        // The shown rule is added only when it is not among the template's direct rules. A
        // template rule dropped by the scope filter is therefore not added back.
        if (!templateRuleIdLongSet.contains(ruleDto.getId())) {
            ruleDtoList.add(ruleDto);
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            AlgoCalcRequest algoCalcRequest;
            // A non-empty view map is passed to the request. Otherwise the constructor without
            // views is used.
            if (MapUtils.isNotEmpty(viewMap)) {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
            } else {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, dimensionAndMemberStringSetMap, ruleDtoList);
            }
            bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong,
                        datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Queries OLAP cells for a pojo's scope. When the pojo has only single members, they are
     * wrapped into one-element sets and stored back on the pojo, so later calls reuse that map.
     * The first Account member in set order picks the dataset.
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelIdLong = olapPojo.getModelIdLong();
        Map<String, Set<String>> dimensionAndMemberNumberSetMap =
                    olapPojo.getDimensionAndMemberNumberSetMap();
        if (dimensionAndMemberNumberSetMap == null) {
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
            olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);

            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
                memberNumberStringSet.add(entry.getValue());
                dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        String oneAccountMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber())
                .iterator().next();
        Member accountMember =
                    modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), oneAccountMember);
        if (accountMember == null) {
            return Collections.emptyList();
        }
        Long dataSetId =  accountMember.getDatasetId();
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);

        // 维度缺失，不允许查询
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            Set<String> strings = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(strings)) {
                return Collections.emptyList();
            }
        }

        // 获取科目视图,用于最底层成员查询
        Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong, oneAccountMember);

        // Holds only non-empty member sets. A dimension that ends up without members is then
        // caught by checkDimensionNoError below.
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());

        dimensionAndMemberNumberSetMap.forEach(
                (dimensionNumberString, memberNumberStringSet1) -> {
                    // In leaf mode, each member is replaced by the leaf members of its
                    // getAllMembers list, read through the account's view. For example, Entity {E}
                    // whose list holds leaves E1 and E2 becomes {E1, E2}. A member with an empty
                    // list adds nothing.
                    if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                        Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
                        for (String memberNumberString : memberNumberStringSet1) {
                            Member member =
                                        modelCacheHelper.getMember(dimensionNumberString,
                                                    viewMap.get(dimensionNumberString), memberNumberString);
                            List<Member> memberList = member.getAllMembers();
                            if (CollectionUtils.isEmpty(memberList)) {
                                continue;
                            }
                            for (Member itemMember : memberList) {
                                if (itemMember.isLeaf()) {
                                    finalMemberNumberStringSet.add(itemMember.getNumber());
                                }
                            }
                        }
                        if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
                            memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
                        }

                    }else {
                        if (CollectionUtils.isNotEmpty((memberNumberStringSet1))) {
                            memberInfo.put(dimensionNumberString, memberNumberStringSet1);
                        }
                    }
                }
        );

        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(memberInfo);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            return Collections.emptyList();
        }
        List<BGCell> bgCellList;
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext,
                        modelIdLong, dataSetId, Collections.emptyMap(), memberInfo, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Copies each cell's member map and its value, as a string, into a new CellPojo, in the same
     * order as the input. The result is always a new list.
     */
    @NotNull
    private static List<CellPojo> trans(List<BGCell> bgCellList) {
        List<CellPojo> cellPojoList = new ArrayList<>(16);
        for (BGCell bgCell : bgCellList) {
            CellPojo cellPojo = new CellPojo();
            cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
            cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
            cellPojoList.add(cellPojo);
        }
        return cellPojoList;
    }
    /**
     * Keeps a rule only when, for every dimension in its left scope, the query scope shares at
     * least one member. A dimension missing from the query drops the rule, and a rule with an
     * empty left map is kept. For example, left Account {A1} against query Account {A1, A2} is
     * kept.
     */
    public static List<RuleDto> filterRuleByScope(
            Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> o = Sets.newHashSet();
                if (queryMembers != null) {
                    // Sets.intersection returns a view, which is enough because only its emptiness
                    // is checked.
                    o = Sets.intersection(leftMembers, queryMembers);
                }
                if (o.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }
}
