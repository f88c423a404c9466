/*
 * Runs one analysis report function for a trial display. executeFunction4Show builds VarParams
 * from page dimension members and period variable values. It then loads the referenced conditions
 * and dimension groups into a VarParseContext, and asks the function executor which parameter and
 * function dimensions each dataset needs. queryOlapData fetches each dataset's data from fixed
 * group members, page members on parameter dimensions, and members expanded from the function's
 * member filter. Data keys get an empty first slot. When no dataset returns data, the executor's
 * no-data path builds the result.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.FunctionExecContext;
import kd.epm.eb.business.analyzeReport.context.VarParseContext;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.DimGroupExecutorFactory;
import kd.epm.eb.business.analyzeReport.factory.FunctionExecutorFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 分析报告变量的执行：加载函数引用的条件、维度组，取数据集数据后执行函数。
 */
public class AnalyseRptVarExecUtil {

    private AnalyseRptVarExecUtil() {
    }

    /**
     * 函数试算：按页面维成员（维度编码 -> 成员编码）与期间变量取值（变量编码 -> 期间成员编码）执行函数。
     */
    public static FunctionResult executeFunction4Show(Function function, Map<String, String> pageDimMembers,
                                                      Map<String, String> varInfo) {
        Long modelId = function.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        VarParams varParams = new VarParams();
        varParams.setModelId(modelId);
        // Null maps are replaced with empty ones so later lookups need no null checks.
        varParams.setPageDimMembers(pageDimMembers == null ? new HashMap<>(0) : pageDimMembers);
        varParams.setMemberVarInfoMap(varInfo == null ? new HashMap<>(0) : varInfo);
        // Only order functions have parameters selected through the factory here. This must happen
        // before the loads below, which read condition and group ids from varParams.
        if (function.getFunctionType() == FunctionEnum.ORDER) {
            FunctionExecutorFactory.selectParams(varParams, function);
        }
        IFunctionExecutor functionExecutor = FunctionExecutorFactory.getExecutor(function);

        VarParseContext parseContext = new VarParseContext();
        parseContext.setModelCacheHelper(modelCacheHelper);
        // The dimension group parsers fill this map with dataset id to dimension number to member
        // numbers; queryOlapData later reads it as the fixed members.
        parseContext.setDimMemberNums(new HashMap<>(16));
        // 条件（条件会引用更多维度组）
        for (DynamicObject obj : load(VariableTypeEnum.Condition.getMetadata(), varParams.getConditionIds())) {
            IConditionExecutor executor = ConditionExecutorFactory.parserAndSelParam(obj, varParams);
            if (executor != null) {
                parseContext.getConditionMap().put(obj.getLong("id"), executor);
            }
        }
        // 维度组，公式维度组引用的维度组一并加载
        Set<Long> toLoad = new HashSet<>(varParams.getDimMemberGroupIds());
        // Works as a worklist: formula groups report the groups they use into formulaDimGroups,
        // and already loaded ids are removed. For example, with toLoad {1} and group 1 using 1 and
        // 2, the next round loads only {2}; it ends when a round finds nothing new, which also
        // stops cycles.
        while (!toLoad.isEmpty()) {
            Set<Long> formulaDimGroups = new HashSet<>(16);
            for (DynamicObject obj : load(VariableTypeEnum.Combination.getMetadata(), toLoad)) {
                IDimGroupExecutor executor = DimGroupExecutorFactory.parserAndSelParam(obj, modelCacheHelper,
                        parseContext.getDimMemberNums(), varParams, formulaDimGroups);
                parseContext.getDimMemberGroup().put(obj.getLong("id"), executor);
            }
            formulaDimGroups.removeAll(parseContext.getDimMemberGroup().keySet());
            toLoad = formulaDimGroups;
        }

        DatasetSelContext selContext = new DatasetSelContext();
        // selectParam fills selContext with the parameter and function dimensions each dataset
        // refers to; queryOlapData needs these.
        functionExecutor.selectParam(parseContext, selContext);

        FunctionExecContext execContext = new FunctionExecContext();
        execContext.setVarParseContext(parseContext);
        execContext.setPageDimNums(varParams.getPageDimMembers());
        Map<Long, Map<MembersKey, Object>> olapData = queryOlapData(function, modelCacheHelper, modelId,
                parseContext.getDimMemberNums(), selContext, varParams.getPageDimMembers());
        execContext.setOlapData(olapData);
        // Datasets that return no rows are never put in olapData, so an empty map means none had
        // data.
        if (olapData.isEmpty()) {
            return functionExecutor.executeNoData(execContext);
        }
        return functionExecutor.execute(execContext);
    }

    /**
     * Null or empty ids give an empty array, so callers loop zero times without loading.
     */
    private static DynamicObject[] load(String entity, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * 各数据集取数：固定成员取维度组登记的成员，参数维取页面维成员，运算维取函数成员筛选范围内的成员；
     * 数据键与维度组执行类一致（首位空，其后按数据集维度顺序）。
     */
    private static Map<Long, Map<MembersKey, Object>> queryOlapData(Function function, IModelCacheHelper modelCacheHelper,
                                                                    Long modelId, Map<Long, Map<String, Set<String>>> dimMemberNums,
                                                                    DatasetSelContext selContext, Map<String, String> pageDimMembers) {
        Map<String, Set<String>> functionMembers = getFunctionMembers(function, modelCacheHelper);
        Map<Long, Map<MembersKey, Object>> olapData = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Set<String>>> entry : dimMemberNums.entrySet()) {
            Long datasetId = entry.getKey();
            // Member sets are copied so that adding page and function members does not change the
            // sets held in the parse context.
            Map<String, Set<String>> dimMembers = new HashMap<>(16);
            entry.getValue().forEach((dim, members) -> dimMembers.put(dim, new HashSet<>(members)));
            Set<String> paramDims = selContext.getRefParamDimOnDataset().get(datasetId);
            if (paramDims != null) {
                for (String dim : paramDims) {
                    String member = pageDimMembers.get(dim);
                    // A parameter dimension with no page member is left with only the members the
                    // groups supplied.
                    if (member != null) {
                        dimMembers.computeIfAbsent(dim, key -> new HashSet<>(16)).add(member);
                    }
                }
            }
            Set<String> functionDims = selContext.getRefFunctionDimOnDataset().get(datasetId);
            if (functionDims != null) {
                for (String dim : functionDims) {
                    Set<String> members = functionMembers.get(dim);
                    if (members != null) {
                        dimMembers.computeIfAbsent(dim, key -> new HashSet<>(16)).addAll(members);
                    }
                }
            }
            Map<MembersKey, Object> data = new HashMap<>(16);
            BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, modelId, datasetId, dimMembers)
                    .forEach((key, value) -> {
                        // Each key is shifted right by one: keys [A, B] become [null, A, B], which
                        // matches the key layout the group executors use.
                        Object[] keys = key.getKeys();
                        Object[] shifted = new Object[keys.length + 1];
                        System.arraycopy(keys, 0, shifted, 1, keys.length);
                        data.put(new MembersKey(shifted), value);
                    });
            if (!data.isEmpty()) {
                olapData.put(datasetId, data);
            }
        }
        return olapData;
    }

    /**
     * Maps dimension number to member numbers taken from the member filter step, expanding each
     * listed member by its range; without that step the map is empty.
     */
    private static Map<String, Set<String>> getFunctionMembers(Function function, IModelCacheHelper modelCacheHelper) {
        Map<String, Set<String>> result = new HashMap<>(8);
        MemberFilter filter = function.getStepData(FunctionStepEnum.MEMBERFILTER);
        if (filter == null) {
            return result;
        }
        for (MemberRange range : filter.getMemberRanges()) {
            // A range without a member list is skipped and creates no entry for its dimension.
            if (range.getMemberInfoList() == null) {
                continue;
            }
            // computeIfAbsent merges several ranges on the same dimension into one ordered set
            // without repeats.
            Set<String> members = result.computeIfAbsent(range.getDimNum(), key -> new LinkedHashSet<>(16));
            for (MemberInfo info : range.getMemberInfoList()) {
                int rangeIndex;
                // A null or non-numeric range value, whether it fails in trim or in parseInt,
                // falls back to RangeEnum.ONLY.
                try {
                    rangeIndex = Integer.parseInt(info.getRangeVal().trim());
                } catch (RuntimeException e) {
                    rangeIndex = RangeEnum.ONLY.getIndex();
                }
                // A view id of 0 uses the lookup without a view; any other id resolves members
                // within that view.
                for (Member member : range.getViewId() == 0L
                        ? modelCacheHelper.getMember(range.getDimNum(), info.getMembNum(), rangeIndex)
                        : modelCacheHelper.getMember(range.getDimNum(), range.getViewId(), info.getMembNum(), rangeIndex)) {
                    members.add(member.getNumber());
                }
            }
        }
        return result;
    }
}
