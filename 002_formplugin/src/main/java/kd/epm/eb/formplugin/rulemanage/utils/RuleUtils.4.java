package kd.epm.eb.formplugin.rulemanage.utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleUtils {


    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 为单维度缺失值，补充none维度成员
     */
    public static void addDimensionNone(Long modelIdLong) {

        //缓存
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);


        //数据取值方案
        DatasetServiceHelper datasetServiceHelper =DatasetServiceHelper.getInstance();


        // 事务
        try (TXHandle tx = TX.required()) {
            try {
                // 删除缓存值
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);


                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                // Only rules with status "1" and a ruletype other than "1" are processed.
                // checkRuleEnlarge applies the same filter.
                QFilter qFilter = new QFilter("model", "=", modelIdLong)
                        .and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);

                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                        continue;
                    }

                    // Only the first left account member is used to pick the dataset. The code
                    // assumes all left account members belong to one dataset.
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),leftAccountMemberNumberStringSet.iterator().next());
                    if(leftAccountMember == null){
                        continue;
                    }

                    //维度
                    List<kd.epm.eb.common.model.Dimension> leftDimensionList = datasetServiceHelper.listDimensionByDatasetId(leftAccountMember.getDatasetId());
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream()
                            .map(item->item.getNumber())
                            .collect(Collectors.toSet());



                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    for(Map.Entry<String,Map<String,Set<String>>> rightEntry:rightMemberNumberStringMap.entrySet()){
                        //数据
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                            continue;
                        }

                        //判断维度是否一致
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();

                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),accountMemberNumberString);

                        if(accountMember == null){
                            continue;
                        }

                        //维度
                        List<kd.epm.eb.common.model.Dimension> rightDimensionList = datasetServiceHelper.listDimensionByDatasetId(accountMember.getDatasetId());
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream()
                                .map(item->item.getNumber())
                                .collect(Collectors.toSet());



                        // Example: if the left dataset has {Account, Entity, Period, AuditTrail}
                        // and the right has {Account, Entity, Period, Scenario}, then AuditTrail
                        // is extra on the left and Scenario is extra on the right.
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,rightDimensionNumberStringSet);

                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);

                            for(String leftMoreDimensionNumberString:leftMoreDimensionNumberStringSet){
                                //若维度下有数据则跳过
                                if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                    continue;
                                }



                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }

                                // The None member is found by the convention shortNumber + "None".
                                // A dimension without such a member is skipped silently.
                                Member member = dimension.getMember(dimension.getShortNumber()+"None");
                                if(member == null){
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());

                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);

                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // RangeEnum.ONLY limits the condition to that single member and
                                // excludes its descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex()+"");
                            }

                            //无未赋值的维度
                            if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                                // This skips the rest of the current right entry as well,
                                // including the right-side check below.
                                continue;
                            }

                            // The stored use scope is parsed again on every right entry, so each
                            // pojo holds its own fresh list with the left fixes appended.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>(){});

                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // Right items are matched to right-member entries by memberKey. An entry
                        // with no matching item is skipped.
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(),item -> item.getMemberKey().equals(rightEntry.getKey()));

                        if(rightRuleRightItemDto == null){
                            continue;
                        }


                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet,intersectionDimensionNumberStringSet);

                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        //若等式右边存在多出的维度
                        if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){

                            for(String rightMoreDimensionNumberString:rightMoreDimensionNumberStringSet){
                                //若维度下有数据则跳过
                                if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                    continue;
                                }

                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }

                                Member member = dimension.getMember(dimension.getShortNumber()+"None");
                                if(member == null){
                                    continue;
                                }

                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member));
                            }
                        }

                        if(CollectionUtils.isEmpty(rightMoreFormulaMemberList)){
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        // A copy of the existing formula members is taken so the cached DTO list
                        // is not modified. The None members are appended after it.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }

                if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                    return;
                }

                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for(RuleErrorDataPojo ruleErrorDataPojo:ruleErrorDataPojoList){
                    // Several pojos can be produced for one rule: at most one for the use scope,
                    // plus one per right-hand member key. They are merged into the first pojo seen
                    // for that rule id, so each rule yields a single fusescope update.
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);

                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if(leafFeature != null){ itemRuleErrorDataPojo.setLeafFeature(leafFeature); }

                    // A later non-empty use-scope list replaces the earlier one instead of adding
                    // to it. Every use-scope list for a rule starts from the same stored scope, so
                    // the last one written is what gets saved.
                    if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){ itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList()); }

                    if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())){
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        // The first pojo may carry only a use-scope fix and no member map. In that
                        // case the incoming map is adopted as it is, instead of calling putAll on
                        // null.
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                            continue;
                        }
                        // Entries are keyed by member key, so a repeated key overwrites the
                        // earlier formula member list for it.
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }

                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));


                for(RuleErrorDataPojo ruleErrorDataPojo:ruleErrorDataPojoMap.values()) {
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();

                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if(CollectionUtils.isNotEmpty(formulaConditionList)){
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray( JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }

                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if(MapUtils.isNotEmpty(formulaMemberListMap)){
                        for(Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry:formulaMemberListMap.entrySet()){
                            // One row is written per (rule id, member key). fdimenstionjsonfix
                            // holds the complete corrected member list, not only the additions.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong, formulaMemberListMapEntry.getKey()));
                        }
                    }


                }

                // 执行批sql
                DbUtils.executeBatch(usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);
            } catch (Exception throwables) {
                log.error(throwables);
                tx.markRollback();
                // Rethrowing after markRollback makes the whole batch fail as a unit: no rule
                // keeps a partial fix when a later rule fails to process. The checked cause is
                // wrapped as an unchecked IllegalArgumentException.
                throw new IllegalArgumentException(throwables);
            }
        }
    }


    /**
     * 检查规则是否存在公式放大问题
     * @param formView
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)){
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long,List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            String formulaString = ruleDto.getFormulaString();
            Parse2RPN parse2RPN = new Parse2RPN(formulaString);
            parse2RPN.parse();
            IExpress expr = parse2RPN.getExpr();
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // The rule must have at least one left Account member that resolves in the cache,
            // otherwise the next lines throw.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), next);
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            Set<String> dimNumbers = dimensionMap.keySet();
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            // The cast assumes every formula parses to a binary "left = right" expression. Only
            // the right side is evaluated.
            Set<String> notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            if (CollectionUtils.isNotEmpty(notDims)) {
                // BigInteger is used because the product of member counts across several
                // dimensions can exceed the long range.
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache,viewMap,notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                    } else {
                        sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                    }

                }
                //提示信息，告诉用户公式放大，然后维度是那些，倍数
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                // Messages are grouped by the rule's own dataset id, which can differ from the
                // account member's dataset used above.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3", "RuleErrorInfo_27",
                        "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), notDimNames, sum}));

            }
        }
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)){
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则", "RuleErrorInfo_28",
                    "epm-eb-formplugin", new Object[]{}));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34",
                    "epm-eb-formplugin", new Object[]{dataSet.getName()}));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // The blank line separates one dataset's block from the next in the joined alert text.
            errorMessageStringList.add(" ");
        }
        dynamicAlertPojo.setMessageString(String.join("\n",errorMessageStringList));
        dynamicAlertPojo.setOperationTypeString("know");

        DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo);
    }

    //放大
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // Rules for which getRuleEnlargePojo returns null are dropped from the result.
        return ruleDtoList.stream()
                .map(item -> getRuleEnlargePojo(item))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}
