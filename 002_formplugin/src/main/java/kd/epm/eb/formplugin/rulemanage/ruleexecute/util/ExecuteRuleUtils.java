/*
 * Helpers for running budget rules: rebuilding F7 member conditions into the formula DAO form,
 * ordering dimensions, validating the rules chosen on the execute page, and counting how many leaf
 * members a set of conditions or a whole dimension covers. Counts come from the model cache. Each
 * condition is expanded through its range, property value or period variable into member numbers.
 * Only leaves are kept, the union is optionally narrowed to a default set, and its size is
 * returned. Validation reports its outcome through the nested Status holder rather than by
 * throwing.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class ExecuteRuleUtils {
    /**
     * Builds one DAO condition per input condition, in the same order, copying number, name,
     * range, long number and the property flag. The variable flag is set only when the number is
     * recognised as a variable for the given dimension number; otherwise it keeps the DAO default.
     */
    public static List<kd.epm.eb.common.dao.formula.MemberCondition> rebuildConditonList(List<MemberCondition> memberList
            , String dimNumer) {
        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditions = new ArrayList<>(memberList.size());

        for (MemberCondition memberCondition : memberList) {
            kd.epm.eb.common.dao.formula.MemberCondition memberConditionCopy = new kd.epm.eb.common.dao.formula.MemberCondition();
            memberConditionCopy.setNumber(memberCondition.getNumber());
            memberConditionCopy.setName(memberCondition.getName());
            memberConditionCopy.setRange(memberCondition.getRange());
            memberConditionCopy.setLongnumber(memberCondition.getLongnumber());
            memberConditionCopy.setProp(memberCondition.isProp());

            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumer)) {
                memberConditionCopy.setVariable(true);
            }
            memberConditions.add(memberConditionCopy);
        }

        return memberConditions;
    }

    /**
     * Joins each condition's toString with commas and drops the last comma, so two conditions give
     * "a,b" and an empty list gives an empty string.
     */
    public static String buildMemberConditionString(List<MemberCondition> con) {
        StringBuilder sb = new StringBuilder();
        for (MemberCondition memberCondition : con) {
            sb.append(memberCondition.toString()).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }


    /**
     * Returns the business model's dimension numbers in list order with Account and Metric
     * removed.
     */
    public static String[] getRightDimSort(IModelCacheHelper modeCache, long modelId) {
        List<Dimension> dimensionList = modeCache.getDimensionListByBusModel(modelId);
        // The array is sized two less than the list, which presumes Account and Metric each appear
        // exactly once; with eight dimensions the result holds the other six.
        String[] dimSort = new String[dimensionList.size() - 2];
        int index = 0;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber) &&
                    !SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                dimSort[index++] = dimNumber;
            }
        }
        return dimSort;
    }

    /**
     * Fails only when no rules are selected. Otherwise it passes, and adds an informational
     * message listing, per rule, the dimensions other than the main dimension that have no
     * condition, since those run over all detail members.
     */
    public static Status checkDomain(ExecutePageDomain pageDomain) {
        long modelId = pageDomain.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        if (executeVoList == null || executeVoList.isEmpty()) {
            Status status = new Status(Boolean.FALSE);
            status.setMessage(ResManager.loadKDString("已选规则为空", "ExecuteRuleUtils_2", "epm-eb-formplugin", new Object[0]));
            return status;
        }


        StringBuilder beginsb = new StringBuilder();

        for (ExecuteVo vo : executeVoList) {
            List<Dimension> dimensionList = modelCache.getDimensionList(vo.ruleDataSetId());
            List<FormulaCondition> conditionList = vo.getConditionList();
            if (conditionList == null) {
                conditionList = new ArrayList<>(2);
            }
            // Conditions are keyed by dimension number; Collectors.toMap throws
            // IllegalStateException if two conditions share a dimension number.
            Map<String, FormulaCondition> collect = conditionList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v));
            StringBuilder sb = new StringBuilder();
            // For rule R1 with dimensions Account (main), Entity and Period and a condition only
            // on Period, this rule contributes the prefix, R1, the connector, then Entity and the
            // not-selected suffix.
            for (Dimension dimension : dimensionList) {
                if (dimension.getId().equals(vo.getRuleDto().getMainDimensionId())) {
                    continue;
                }
                if (collect.containsKey(dimension.getNumber())) {
                    continue;
                }
                // The rule prefix and rule number are written once, before the first missing
                // dimension of this rule.
                if (sb.length() < 1) {
                    sb.append(ResManager.loadKDString("规则：", "ExecuteRuleUtils_3", "epm-eb-formplugin", new Object[0]))
                            .append(vo.getRuleDto().getNumber())
                            .append(ResManager.loadKDString("的", "ExecuteRuleUtils_5", "epm-eb-formplugin", new Object[0]));
                }
                sb.append(dimension.getName()).append(",");
            }
            //未选择范围的默认为维度下全部明细成员。
            if (sb.length() > 0) {
                // Replaces the trailing comma with the "no member selected" suffix, then adds
                // this per-rule text to beginsb.
                sb.deleteCharAt(sb.length() - 1).append(ResManager.loadKDString("维度未选择成员。", "ExecuteRuleUtils_4", "epm-eb-formplugin", new Object[0]));
                beginsb.append(sb);
            }
        }

        // Texts of all rules are concatenated and the shared closing sentence is added once; with
        // no missing dimensions the status passes with a null message.
        if (beginsb.length() > 0) {
            Status status = new Status(Boolean.TRUE);
            beginsb.append(ResManager.loadKDString("默认执行规则适用范围中的所有明细成员，请知悉。", "ExecuteRuleUtils_6", "epm-eb-formplugin", new Object[0]));
            status.setMessage(beginsb.toString());
            return status;
        } else {
            return new Status(Boolean.TRUE);
        }
    }

    /**
     * Counts distinct leaf member numbers selected by the conditions on one dimension, using the
     * business model's view for that dimension. Each condition takes one of three branches
     * (property, variable, plain), and all results are unioned into dimRef.
     */
    public static int calcConditionRange(IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues, long bizModelId,
                                         Dimension dimension, List<MemberCondition> memberConditionList, Set<String> defaultMembers) {
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
        Long viewId = viewIds.get(dimension.getNumber());
        Long modelId = modelCache.getModelobj().getId();
        Set<String> dimRef = new HashSet<>(16);
        for (MemberCondition memberCondition : memberConditionList) {

            if (memberCondition.isProp()) {
                // Property conditions look up the custom property value under the key dimension
                // number + "!" + long number, then take the leaf members carrying that value; the
                // range is not used here.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache.getModelId(), String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(memberPropCache.getModelId(), customPropertyValue);
                Set<String> memberRef = propMemberList.stream()
                        .filter(Member::isLeaf)
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                dimRef.addAll(memberRef);
                continue;
            }

            // Variable conditions need assigned values: a null varValues map, or one without a
            // BudgetPeriod entry, throws KDBizException before resolution.
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                if (varValues == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                Map<String, Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (map == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", new Object[]{(memberCondition.getNumber() == null ? "" : memberCondition.getNumber())});
                // The variable is resolved against the BudgetPeriod dimension number whichever
                // dimension is being counted, with msg naming the variable passed along. Each
                // resolved member is then expanded by the condition's range like a plain
                // condition.
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                for (String memberNumber : memberNumbers) {
                    String range = memberCondition.getRange();
                    List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber, Integer.parseInt(range));
                    Set<String> memberRef = member.stream()
                            .filter(Member::isLeaf)
                            .map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
                continue;
            }


            String number = memberCondition.getNumber();
            String range = memberCondition.getRange();
            // Plain conditions expand the member number by its range. Here, as in the variable
            // branch, the range must parse as an integer or NumberFormatException is thrown.
            List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, number, Integer.parseInt(range));
            Set<String> memberRef = member.stream()
                    .filter(Member::isLeaf)
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            dimRef.addAll(memberRef);
        }
        // Narrows the union to the default set when one is given: conditions yielding {a1,a2} and
        // {a2,a3} give {a1,a2,a3}, and defaults {a1,a3,a9} leave a count of 2.
        if (defaultMembers != null) {
            dimRef.retainAll(defaultMembers);
        }
        return dimRef.size();
    }

    /**
     * 计算维度全部明细数
     */
    public static int calcAllDetailMembers(IModelCacheHelper modelCache, long bizModelId, Dimension dimension, Set<String> defaultMembers) {
        // 获取默认视图
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);
        // Counts leaves the same way as calcConditionRange, but over every member of the
        // dimension's view rather than selected ones, so both counts share the view and the
        // default-set filter.
        Long viewId = viewIds.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        if (defaultMembers != null) {
            collect.retainAll(defaultMembers);
        }

        return collect.size();
    }


    /**
     * Result holder for checkDomain: pass says whether execution may proceed, and message stays
     * null unless a setter fills it.
     */
    public static class Status {
        private boolean pass;
        private String message;

        public Status(boolean pass) {
            this.pass = pass;
        }

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
