/*
 * Finds business rules whose left-side member scope matches a data cell or a query scope. Each
 * lookup maps the dataset to its business model through the model cache and reads that model's
 * rules from RuleService's cache. It then filters the rules by leaf feature and tests their left
 * members, using the local checkRelate for single members or RuleRelationService.checkRelate for
 * sets of member numbers. The service keeps no state beyond its shared holder instance.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleFindService {

    private final static Log log = LogFactory.getLog(RuleRelationService.class);

    private static class  InnerClass{
        private static RuleFindService instance = new RuleFindService();
    }

    public static RuleFindService getInstance(){
        return RuleFindService.InnerClass.instance;
    }

    private RuleFindService(){
    }

    /**
     * 判断cell是否可以根据具体规则进行录入，当cell全部为明细时，此有与规则左侧关联
     */
    public boolean checkCellDetailHasRule(long modelId,Long datasetId,Map<String,String> cell){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        Map<String,Member> detailMembers = Maps.newHashMap();
        Map<String,Member> noDetailMembers = Maps.newHashMap();
        for(Dimension dimension:dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            // Every dataset dimension needs a member number in the cell, otherwise a
            // KDBizException names the missing dimension.
            if(StringUtils.isEmpty(membNum)){
                throw new KDBizException("RuleFilterService.checkCellHasRule Error,"+dimNum+" not found."+"cell:"+cell);
            }
            Member member = dimension.getMember(viewMap.get(dimNum),membNum);
            // Leaf members are matched directly; non-leaf members are set aside and expanded to
            // their detail members further down.
            if(member.isLeaf()){
                detailMembers.put(dimNum,member);
            }else {
                noDetailMembers.put(dimNum,member);
            }
        }
        List<RuleDto> allRules = RuleService.getInstance().listRuleFromCache2(busModelId);
        // With no cached rules for the business model, null or empty, no rule can cover the cell.
        if(allRules==null||allRules.isEmpty()){
            return false;
        }
        // Null rules are dropped, and only rules scoped to this business model and not marked
        // NOTLEAF are kept.
        List<RuleDto> firstFilterRules = allRules
                .stream()
                .filter(rule ->rule!=null&& busModelId.equals(rule.getBizCtrlRangeId())&&rule.getLeafFeature()!= LeafFeature.NOTLEAF)
                .collect(Collectors.toList());

        List<RuleDto> secondFilterRules = Lists.newLinkedList();
        for(RuleDto rule:firstFilterRules){
            // A rule must pass the leaf-member check before the non-leaf expansion is tried for
            // it.
            if(checkRelate(detailMembers,rule.getLeftMembers())){
                secondFilterRules.add(rule);
            }
        }
        // When every member is a leaf, one surviving rule is enough.
        if(noDetailMembers.isEmpty()){
            return !secondFilterRules.isEmpty();
        }else {
            if(secondFilterRules.isEmpty()){
                return false;
            }
            Map<String,Set<String>> noDetailToDetailMap = Maps.newHashMapWithExpectedSize(noDetailMembers.size());
            for(Map.Entry<String,Member> entry:noDetailMembers.entrySet()){
                String dimNum = entry.getKey();
                Member noDetailMember = entry.getValue();
                // Each non-leaf member becomes the set of its detail member numbers under the
                // dimension's view, so a parent whose details are A and B becomes {A, B}.
                List<Member> detailMemberList = modelCache.getMember(dimNum,viewMap.get(dimNum),noDetailMember.getNumber(),RangeEnum.ALL_DETAIL.getIndex());
                Set<String> members = detailMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                noDetailToDetailMap.put(dimNum,members);
            }
            for(RuleDto rule:secondFilterRules){
                // The first rule that also relates to these detail sets makes the result true.
                if(RuleRelationService.getInstance().checkRelate(noDetailToDetailMap,rule.getLeftMembers())){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 数据范围中各维成员均在规则范围内时返回true，规则未限定的维度视为匹配
     */
    public boolean checkRelate(Map<String,Member> dataScope,Map<String,Set<String>> ruleScope){
        // Starts true, so an empty data scope matches every rule.
        boolean result = true;
        for(Map.Entry<String,Member> entry:dataScope.entrySet()){
            String dimNumber = entry.getKey();
            Member dataMember = entry.getValue();
            Set<String> ruleMembers = ruleScope.get(dimNumber);
            if(ruleMembers==null){
                continue;
            }
            // One member outside the rule's set fails the whole check: data {Entity: E1} against
            // rule {Entity: {E2}} gives false.
            if(!ruleMembers.contains(dataMember.getNumber())){
                result=false;
                break;
            }
        }
        return result;
    }


    /**
     * 查询查询范围内存在的非末级规则
     */
    public List<RuleDto> findNotLeafRuleByScope(long modelId,long datasetId,Map<String,Set<String>> queryScope){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(busModelId);
        // Rules marked LEAF under the olap LeafFeature are dropped, and the rest are kept in cache
        // order when their left members relate to the query scope.
        ruleDtos = ruleDtos.stream().filter(ruleDto -> ruleDto.getNewLeafFeature()!= kd.epm.eb.olap.service.LeafFeature.LEAF).collect(Collectors.toList());
        List<RuleDto> relateRuleDtos = Lists.newLinkedList();
        for(RuleDto ruleDto:ruleDtos){
            boolean relate = RuleRelationService.getInstance().checkRelate(queryScope, ruleDto.getLeftMembers());
            if(relate){
                relateRuleDtos.add(ruleDto);
            }
        }
        return relateRuleDtos;
    }

    /**
     * 根据Cell查询当前规则
     */
    public RuleDto findRuleByCell(long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> cell){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if(viewMap==null){
            viewMap = modelCache.getViewsByDataSet(datasetId);
        }
        // isLeaf stays true only if every member is a leaf; the first non-leaf member stops the
        // scan, so later dimensions are not checked for missing numbers.
        boolean isLeaf = true;
        for(Dimension dimension:dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            if(StringUtils.isEmpty(membNum)){
                throw new KDBizException("RuleFilterService.checkCellHasRule Error,"+dimNum+" not found."+"cell:"+cell);
            }
            Member member = dimension.getMember(viewMap.get(dimNum),membNum);
            if(!member.isLeaf()){
                isLeaf=false;
                break;
            }
        }
        // Each cell entry becomes a one-element set, so Entity=E1 becomes Entity={E1} and fits
        // RuleRelationService.checkRelate.
        Map<String,Set<String>> cellScope = Maps.newHashMapWithExpectedSize(cell.size());
        cell.forEach((k,v)->cellScope.put(k,Sets.newHashSet(v)));
        List<RuleDto> allRules = RuleService.getInstance().listRuleFromCache2(busModelId);
        if(allRules==null||allRules.isEmpty()){
            return null;
        }
        for(RuleDto ruleDto:allRules){
            // A leaf cell skips rules marked NOTLEAF and a non-leaf cell skips rules marked LEAF;
            // rules with any other feature are tried for both.
            if((!isLeaf||ruleDto.getNewLeafFeature()!=kd.epm.eb.olap.service.LeafFeature.NOTLEAF)&&(isLeaf||ruleDto.getNewLeafFeature()!=kd.epm.eb.olap.service.LeafFeature.LEAF)){
                boolean relate = RuleRelationService.getInstance().checkRelate(cellScope, ruleDto.getLeftMembers());
                if(relate){
                    // Rules are tried in cache order, so the first related rule is returned, and
                    // null means none matched.
                    return ruleDto;
                }
            }
        }
        return null;
    }

}
