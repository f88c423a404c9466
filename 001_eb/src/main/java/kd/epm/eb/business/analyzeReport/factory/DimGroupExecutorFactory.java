/*
 * Builds the executor for one dimension-group entity and records, in caller-owned maps, the
 * members that group uses. For a number-type group, selectDimGroupParam places member numbers in
 * an array indexed by the dataset's dimension order. parserPeriod resolves the period, applying
 * any parameter offset. parserDimGroup then picks the executor kind from the applicable-object
 * setting. Any other group type becomes a formula executor, and the ids of the dimension groups it
 * references are added to formulaDimGroups. Accounts, metrics, periods and other members
 * accumulate per dataset in dimMemberNums across calls.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.DimGroupBgRateExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupFormulaExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodDivExecutor;
import kd.epm.eb.business.analyzeReport.execute.DimGroupPeriodExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class DimGroupExecutorFactory {


    /**
     * 构建维度组执行器
     */
    public static IDimGroupExecutor parserAndSelParam(DynamicObject obj,
                                                      IModelCacheHelper modelCacheHelper,
                                                      Map<Long, Map<String, Set<String>>> dimMemberNums,
                                                      VarParams varParams,
                                                      Set<Long> formulaDimGroups) {
        // The type index chooses the branch; every type other than NUMBER is treated as a formula.
        String groupType = obj.getString("dimgrouptype");
        DimGroupTypeEnum dimGroupType = DimGroupTypeEnum.getDimGroupEnumByIndex(groupType);

        //初始化维度组实体
        if (DimGroupTypeEnum.NUMBER == dimGroupType) {
            String suitType = obj.getString("suitobject");
            String dataFormat = obj.getString("dataformat");
            Long datasetId = obj.getLong("dataset.id");

            int digit = obj.getInt("digit");
            String unit = obj.getString("unit");
            String dataType = obj.getString("metricdatatype");
            // An empty metricdatatype falls back to the data type of the selected metric.
            if (StringUtils.isEmpty(dataType)) {
                dataType = obj.getString("metric.datatype");
            }
            //填充维度信息
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

            // Positions are shifted by one, so slot 0 of memberNums stays unused. For dimensions
            // [Account, BudgetPeriod, Metric], the map is Account→1, BudgetPeriod→2, Metric→3 and
            // memberNums has length 4.
            Map<String, Integer> dimIndex = new HashMap<>(dimensionList.size());
            for (int index = 0; index < dimensionList.size(); index++) {
                //  shift [index + 1]
                dimIndex.put(dimensionList.get(index).getNumber(), index + 1);
            }
            String[] memberNums = new String[dimIndex.size() + 1];

            Map<String, Integer> functionDimIndex = new HashMap<>(16);
            Map<String, Integer> paramDimIndex = new HashMap<>(16);

            // Created on first use and then shared by every later group of the same dataset, so
            // members from all of its groups are gathered in one map.
            Map<String, Set<String>> dimMembers = dimMemberNums.computeIfAbsent(datasetId, key -> new HashMap<>(16));

            //填充维度成员
            selectDimGroupParam(memberNums, dimIndex, obj, functionDimIndex, paramDimIndex, dimMembers,
                    varParams.getMemberVarInfoMap());

            // Must run after selectDimGroupParam, which fills paramDimIndex and the period slot
            // that parserPeriod reads.
            PeriodInfo periodInfo = parserPeriod(varParams.getPageDimMembers(), memberNums, dimIndex, paramDimIndex,
                    varParams.getModelId());

            // 获取维度组类型
            DimGroupExecutor executor = parserDimGroup(periodInfo, suitType, modelCacheHelper, dimMembers, dimIndex);
            executor.setFunctionDimIndex(functionDimIndex);
            executor.setParamDimIndex(paramDimIndex);
            executor.setMembersKey(new MembersKey(memberNums));
            executor.setDatasetId(datasetId);
            executor.setSuitObject(suitType);
            executor.setMetricDataType(MetricDataTypeEnum.getByIndex(dataType));

            DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(DataFormatTypeEnum.getDataFormatTypeEnumByIndex(dataFormat), digit);
            // Only a currency metric uses the unit, parsed as an int; a non-numeric unit throws
            // NumberFormatException.
            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)) {
                dimGroupDataFormat.setUnit(Integer.parseInt(unit));
            }
            executor.setDimGroupDataFormat(dimGroupDataFormat);
            return executor;
        } else {
            // The formula branch reads its unit from unit_formula and always parses it as an int,
            // whatever the data type.
            String formulaString = obj.getString("formula");
            long modelId = obj.getLong("model.id");
            long bizModelId = obj.getLong("bizmodel.id");
            String dataFormat = obj.getString("dataformat");
            int digit = obj.getInt("digit");
            String unit = obj.getString("unit_formula");
            String name = obj.getString("name");

            DimGroupFormulaExecutor executor = new DimGroupFormulaExecutor();
            DimGroupDataFormat dimGroupDataFormat = new DimGroupDataFormat(Integer.parseInt(unit),
                    DataFormatTypeEnum.getDataFormatTypeEnumByIndex(dataFormat), digit);
            executor.setDimGroupDataFormat(dimGroupDataFormat);
            executor.setFormulaName(name);

            // The formula text is parsed against the model and business model. The resulting node
            // drives the executor, and the referenced dimension-group ids are both stored on it
            // and added to the caller's formulaDimGroups set.
            FormulaCheckResult formulaCheckResult = AnalyseReportUtil.getInstance()
                    .parseToFormulaNode(formulaString, modelId, bizModelId, false);
            executor.setFormulaNode(formulaCheckResult.getFormulaNode());
            List<Long> relateDimGroups = formulaCheckResult.getRelateDimGroups();
            executor.setRefDimGroupIds(relateDimGroups);

            formulaDimGroups.addAll(relateDimGroups);

            return executor;

        }

    }

    /**
     * Writes member numbers into memberNums by dimension position and records them in dimMembers.
     * Account and Metric come from the entity header, so the dataset's dimensions must include
     * both; a missing index throws NullPointerException on unboxing. Entry rows whose dimension is
     * not in the dataset are skipped.
     */
    private static void selectDimGroupParam(String[] memberNums, Map<String, Integer> dimIndex,
                                             DynamicObject obj,
                                             Map<String, Integer> functionDimIndex,
                                             Map<String, Integer> paramDimIndex,
                                             Map<String, Set<String>> dimMembers,
                                             Map<String, String> varInfoMap) {

        String accountNum = obj.getString("account.number");
        String metricNum = obj.getString("metric.number");
        memberNums[dimIndex.get(SysDimensionEnum.Account.getNumber())] = accountNum;
        memberNums[dimIndex.get(SysDimensionEnum.Metric.getNumber())] = metricNum;
        dimMembers.computeIfAbsent(SysDimensionEnum.Account.getNumber(), key -> new HashSet<>(16)).add(accountNum);
        dimMembers.computeIfAbsent(SysDimensionEnum.Metric.getNumber(), key -> new HashSet<>(16)).add(metricNum);

        obj.getDynamicObjectCollection("memberentry").forEach(row -> {
            String dimNum = row.getString("dimension.number");
            String membType = row.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(membType);

            Integer index = dimIndex.get(dimNum);
            if (index != null) {
                if (DimMemberTypeEnum.MEMBER == dimMemberType) {
                    String membNum = row.getString("member.number");
                    // 期间变量时，用变量对应的成员
                    String memberClassType = row.getString("memberclasstype");
                    // A period-variable member is replaced by the member mapped to it in
                    // varInfoMap. With no mapping, the slot becomes null and nothing is added to
                    // dimMembers.
                    if ("eb_periodvariable".equals(memberClassType)) {
                        membNum = varInfoMap.get(membNum);
                    }

                    memberNums[index] = membNum;
                    if (StringUtils.isNotEmpty(membNum)) {
                        dimMembers.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(membNum);
                    }
                } else if (DimMemberTypeEnum.PARAM == dimMemberType) {
                    // Only a parameterised BudgetPeriod stores its parameter id in the slot;
                    // parserPeriod later resolves that id.
                    String idStr = row.getString("member.id");
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                        memberNums[index] = idStr;
                    }
                    // Every parameterised dimension has its position recorded. A function
                    // dimension, in the next branch, only gets its position in functionDimIndex,
                    // and its memberNums slot is left unset.
                    paramDimIndex.put(dimNum, index);
                } else if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
                    //增加运算维度
                    functionDimIndex.put(dimNum, index);

                }

            }
        });
    }

    /**
     * Resolves the period the group reads and its offset. With no parameterised period, the fixed
     * member in the period slot is used with offset 0, which requires BudgetPeriod in the dataset.
     * With one, the page's period member is the base and the parameter's offset is applied to it.
     * memberNums is not changed, so the period slot still holds the parameter id.
     */
    private static PeriodInfo parserPeriod(Map<String, String> pageMemberNums,
                                                               String[] memberNums,
                                                               Map<String, Integer> dimIndex,
                                                               Map<String, Integer> paramDimIndex,
                                                               Long modelId) {

        Integer periodIndex = paramDimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
        String srcPeriod;
        int periodOffset = 0;
        if (periodIndex == null) {
            // 没有参数化期间维度
            periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
            srcPeriod = memberNums[periodIndex];
        } else {
            //参数化期间维度
            srcPeriod = pageMemberNums.get(SysDimensionEnum.BudgetPeriod.getNumber());
            String paramIdStr = memberNums[periodIndex];
            // An empty parameter id keeps the page period unshifted, with offset 0.
            if (StringUtils.isNotEmpty(paramIdStr)) {
                // Only the parameter's offset and name are loaded from cache; a missing record
                // raises a business error that names the id.
                DynamicObject paramObj = BusinessDataServiceHelper.loadSingleFromCache(
                        Long.valueOf(paramIdStr),
                        VariableTypeEnum.Parameter.getMetadata(),
                        "offset,name");

                if (paramObj == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间偏移量失败：%1", "DimGroupExecutorFactory_1", "epm-eb-business", paramIdStr));
                }
                periodOffset = paramObj.getInt("offset");
                // 处理期间偏移
                String offsetPeriod = TemplateVarCommonUtil.getOff(srcPeriod, periodOffset, modelId);
                // A result of null or "error" (compared case-insensitively) raises an error naming
                // the parameter, the base period and the offset.
                if (offsetPeriod == null || offsetPeriod.equalsIgnoreCase("error")) {
                    throw new KDBizException(
                            ResManager.loadResFormat("期间变量【%1】选择的期间值【%2】偏移【%3】后的期间值不在当前体系的预算期间内，请调整。",
                                    "DimGroupExecutorFactory_2",
                                    "epm-eb-business",
                                    paramObj.getString("name"),
                                    srcPeriod,
                                    periodOffset));
                }
                srcPeriod = offsetPeriod;
            }
        }
        return new PeriodInfo(srcPeriod, periodOffset);
    }

    /**
     * Picks the executor from the applicable-object setting and adds the members it reads to
     * dimMemberNums, which here is the per-dataset map. Year-on-year and ring kinds get a
     * reference period and a DimGroupPeriodDivExecutor. Its second flag is true for the growth
     * variant and its third is true for ring. Budget execution growth gets a
     * DimGroupBgRateExecutor built from the DataType position.
     */
    private static DimGroupExecutor parserDimGroup(PeriodInfo periodInfo,
                                                   String suitType,
                                                   IModelCacheHelper modelCacheHelper,
                                                   Map<String, Set<String>> dimMemberNums,
                                                   Map<String, Integer> dimIndex) {
        Integer periodIndex = dimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber());
        String srcPeriod = periodInfo.sourcePeriod;
        int periodOffset = periodInfo.offset;
        String refPeriod = null;
        DimGroupExecutor executor = null;
        ApplicableObjectEnum applyEnum = ApplicableObjectEnum.getEnumByIndex(suitType);
        if (ApplicableObjectEnum.YoyGrowth == applyEnum || ApplicableObjectEnum.YearOnYear == applyEnum) {
            refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod, modelCacheHelper, false);
            executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.YoyGrowth == applyEnum, false, periodOffset);
        } else if (ApplicableObjectEnum.RingGrowth == applyEnum || ApplicableObjectEnum.Ring == applyEnum) {
            refPeriod = AnalyseReportUtil.getInstance().calcPeriod(srcPeriod, modelCacheHelper, true);
            executor = new DimGroupPeriodDivExecutor(periodIndex, ApplicableObjectEnum.RingGrowth == applyEnum, true, periodOffset);
        } else if (ApplicableObjectEnum.BudgetExeGrowth == applyEnum) {
            // Both Actual and Budget are registered under the DataType dimension for this dataset.
            Set<String> dataSetNums = dimMemberNums.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), key -> new HashSet<>(16));
            dataSetNums.add("Actual");
            dataSetNums.add("Budget");
            executor = new DimGroupBgRateExecutor(dimIndex.get(SysDimensionEnum.DataType.getNumber()));
        }
        // Only the period-compared kinds set refPeriod, so they add both periods to the
        // BudgetPeriod set; the source period is added for every kind.
        if (refPeriod != null) {
            dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), key -> new HashSet<>(16)).add(refPeriod);
        }

        dimMemberNums.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), key -> new HashSet<>(16)).add(srcPeriod);

        // Any other setting falls back to a period executor when the offset is non-zero, and to a
        // plain DimGroupExecutor otherwise.
        if (executor == null) {
            if (periodOffset != 0) {
                executor = new DimGroupPeriodExecutor(periodIndex, periodOffset);
            } else {
                executor = new DimGroupExecutor();
            }
        }
        return executor;
    }

    /**
     * Carries the resolved source period and its offset from parserPeriod to parserDimGroup.
     */
    private static class PeriodInfo {
        private String sourcePeriod;
        private int offset;

        public PeriodInfo(String sourcePeriod, int offset) {
            this.sourcePeriod = sourcePeriod;
            this.offset = offset;
        }
    }
}
