/*
 * Runs one OLAP value query for an Excel report and returns the cell values keyed by their member
 * numbers. queryOlapValue reads the model id, dataset id and per-dimension member lists from the
 * parameter map. It then builds a single QueryRequest covering every dimension and resolves the
 * business rules bound to that member scope through getBizRules. Finally it flattens the returned
 * cells in arrangeResultMapForCells. getDimSeq returns the dataset's dimension numbers in the
 * order that AdjustUtil.mapSort gives. The same mapSort ordering is applied to each cell's member
 * map when building result keys.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ExcelQueryOlap {

    public Map<String, Object> queryOlapValue(Map<String, Object> params){
        Long modelId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_MODELID));
        Long datasetId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_DATASETID));

        // A dimension mapped to null aborts the whole query with a business exception naming that
        // dimension, rather than querying it with an empty scope.
        Map<String, List<String>> dimMembers = (Map<String, List<String>>)params.get("DimensionMembers");
        Map<String, Set<String>> memberInfo = new HashMap(16);
        for(Map.Entry<String, List<String>> entry : dimMembers.entrySet()){
            if(entry.getValue() != null){
                // Members go into a set, so duplicates in an incoming list are queried once.
                Set<String> queryMembers = memberInfo.computeIfAbsent(entry.getKey(), k->{return new HashSet(16);});
                queryMembers.addAll(entry.getValue());
            } else {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", new Object[]{entry.getKey()}));
            }
        }

        List<QueryRequest> queryRequests = new LinkedList<>();
        // All dimensions travel in one request, and the dimension key list is built from
        // memberInfo's own key set so both follow the same map.
        queryRequests.add(new QueryRequest(modelId, datasetId, null, memberInfo, new LinkedList(memberInfo.keySet())));

        List<BGCell> resCells = OlapReportService.getInstance().reportQuery(getBizRules(datasetId, memberInfo), queryRequests);

        return arrangeResultMapForCells(params, resCells);
    }

    /**
     * Returns null for an empty scope; otherwise a TemplateTaskDto with id 0 and an empty name
     * holds the member scope, RuleRelationService binds matching rules for the dataset onto it,
     * and the rule ids it gathered are returned.
     */
    private Set<Long> getBizRules(Long datasetId, Map<String, Set<String>> memberInfo) {
        if (memberInfo == null || memberInfo.size() == 0) {
            return null;
        }
        TemplateTaskDto templateTaskDto = new TemplateTaskDto(0l,"", memberInfo);
        RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
        return templateTaskDto.getRuleIds();

    }

    private Map<String, Object> arrangeResultMapForCells(Map<String, Object> params, List<BGCell> resCells){
        // A null cell list yields null rather than an empty map, so callers see either.
        if(resCells == null){
            return null;
        }
        Map<String, Object> returns = new HashMap(16);
        for (BGCell resCell: resCells){
            // The key is the cell's member numbers in mapSort order joined with "!", e.g. members
            // A1 and E1 give "A1!E1"; a later cell with the same key overwrites the earlier value.
            String dimensionStr = StringUtils.join(AdjustUtil.mapSort(resCell.getMemberMap()).values(), "!");
            returns.put(dimensionStr, resCell.getValue());
        }
        return returns;
    }

    public List<String> getDimSeq(Map<String, Object> params){
        Long modelId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_MODELID));
        Long datasetId = IDUtils.toLong(params.get(ExcelReportQueryCommon.KEY_DATASETID));
        List<String> returns = new ArrayList(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dims = modelCache.getDimensionNums(datasetId);
        // An absent or empty dimension list gives an empty list, not null.
        if(dims == null || dims.length == 0){
            return returns;
        }

        // The dimensions are put into a map with empty values only so they can pass through
        // AdjustUtil.mapSort; the keys of the sorted map are the returned sequence.
        Map<String, String> dimMap = new HashMap<>(dims.length);
        for(String dim : dims){
            dimMap.put(dim, "");
        }

        return AdjustUtil.mapSort(dimMap).entrySet().stream().map((x) -> x.getKey()).collect(Collectors.toList());
    }
}
