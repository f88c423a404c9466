package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
    /**
     * 模糊匹配,刷新模糊匹配数据
     */
    public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {
        // 初始化参数
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        // Without a focused row there is nothing to prompt against, so the front end is not
        // refreshed.
        RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // 选中框,语法提示以它为基准
        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        // The prompt box position is derived from these three values, so all of them are required
        // before the prompt is built.
        if (selectionPojo == null
                || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null
                || selectionPojo.getActualLeftInteger() == null) {
            return;
        }
        // The finally block always pushes modelPojo back to the front end once this point is
        // reached, so every early return below still sends the new FuzzyMatchingPojo with
        // showBoolean true and an empty member list.
        try {
            // 正常或没有匹配到前端都要刷一次模糊匹配数据
            // 默认创建新的uuid字符串,提示
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            // 公式集合
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // 如果不存在下一个节点,取到末尾
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                // If a uuid occurs more than once, the later index wins for both nodes.
                if (StringUtils.isNotBlank(lastComputeNodeUuidString)
                        && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString)
                        && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            // 如果发生问题导致找不到,或找得不对
            if (((lastComputeFormulaPojoIndexInteger == null) || (nextNodeFormulaPojoIndexInteger == null))
                    || (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger)) {
                return;
            }
            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // With no next node the slice runs to the end; nextNodeFormulaPojoIndexInteger was
                // preset to size - 1 only so the null check above passes. Example: size 5, last
                // compute node at index 1 gives the nodes at indexes 2 to 4.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                // The next node itself is excluded, so only the nodes strictly between the two are
                // taken. If both uuids match the same index, the two indexes are equal and
                // subList(i + 1, i) throws, which the finally block does not catch.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream()
                    .filter(formulaPojo -> {
                        if (formulaPojo == null) {
                            return false;
                        }
                        if (!"text".equals(formulaPojo.getTypeString())) {
                            return false;
                        }
                        return StringUtils.isNotBlank(formulaPojo.getValueString());
                    }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            // Only non-blank text nodes are joined into the search term, so the text typed after
            // the last computed node is the term. Example: nodes "ab" and "c" give "abc".
            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream()
                    .map(FormulaPojo::getValueString)
                    .collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }
            // 获取所有成员
            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong, ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
            // 科目还要判断模型过滤
            List<Long> dataSetIdLongList = null;
            // dataSetIdLongList stays null for other dimensions, which turns off the data set
            // filter below.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }
            List<Member> matchMemberList = new ArrayList<>(16);
            for (Member member : memberList) {
                // For the account dimension, a member must belong to one of the business model's
                // data sets and must contain the term in its number or name. Matching is case
                // sensitive substring matching.
                if (((dataSetIdLongList != null) && (!dataSetIdLongList.contains(member.getDatasetId())))
                        || (!member.getNumber().contains(fuzzyMatchingString) && !member.getName().contains(fuzzyMatchingString))) {
                    continue;
                }
                matchMemberList.add(member);
            }
            // 还得对指标做特殊处理
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,
                                MetricDataTypeEnum.NONMONETARY,
                                MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream().filter(member -> {
                    Map<String, String> propertieMap = member.getProperties();
                    return MapUtils.isNotEmpty(propertieMap)
                            && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                }).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }
            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
            for (Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
            }
            // 默认选择第一个
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            // 赋给模糊匹配数据模型
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }
}
