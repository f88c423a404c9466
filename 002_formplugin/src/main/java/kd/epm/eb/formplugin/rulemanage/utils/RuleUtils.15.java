package kd.epm.eb.formplugin.rulemanage.utils;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Joins the name and a bracketed number, for example "Cash" and "1001" give "Cash(1001)".
     * Either part may be null, and the result is null only when both are.
     */
    public static String formatNameAndNum(String name, String number) {
        StringBuilder builder = new StringBuilder();
        if (name != null) {
            builder.append(name);
        }
        if (number != null) {
            builder.append('(').append(number).append(')');
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        // The option list is rebuilt before the default is chosen, because
        // defaultExecuterangeString reads the list just set.
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo));
            ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    /**
     * Builds a new map on each call in the fixed order ALL, LEAF, NOTLEAF, all enabled, so callers
     * may change the entries freely.
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);
        {
            ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
            allExecuterangePojo.setValueString(LeafFeature.ALL.name());
            allExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);
        }
        {
            ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
            leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
            leafExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);
        }
        {
            ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
            noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
            noleafExecuterangePojo.setDisabledBoolean(false);
            executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);
        }
        return executerangePojoMap;
    }

    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // Disabled options are excluded. When values repeat, the first one is kept, and
        // LinkedHashMap keeps list order so "first" below is deterministic.
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream().filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean())).collect(Collectors.toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // The row's current choice is kept only when it is still an enabled option. Otherwise the
        // first enabled option is used, or null if every option is disabled.
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        return executerangePojoMap.values().iterator().next().getValueString();
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * Builds the button text per language. The zh_CN text comes from the resource with the type
     * name filled in, and en_US is set only for the four listed types, so any other type carries
     * zh_CN alone.
     */
    public static Map<String, Object> getParamMap(ShowTypeEnum showTypeEnum) {
        Map<String, Object> paramMap = new HashMap<>(1);
        Map<String, Object> languageMap = new HashMap<>(5);
        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", new Object[]{showTypeEnum.getName()}));
        if (ShowTypeEnum.NAME == showTypeEnum) {
            languageMap.put("en_US", "Display Name");
        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
            languageMap.put("en_US", "Display Code");
        } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
            languageMap.put("en_US", "Display Code Name");
        } else if (ShowTypeEnum.ALL == showTypeEnum) {
            languageMap.put("en_US", "Display All");
        }
        paramMap.put("text", languageMap);
        return paramMap;
    }

    /**
     * Shows the members whose custom property has the chosen value, limited to members present in
     * the row's dimension view. An empty result gives a tip notice instead of opening the entry
     * page.
     */
    public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);
        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
        // Property lookup works at model level, so the next lines narrow it to the members that
        // belong to the view for this business model and dimension.
        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelIdLong, ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
        // Member numbers are collected into a set so that the filter below matches by number in
        // constant time.
        Set<String> memberNumberStringSet = modelCacheHelper.getMembers(viewIdLong, ruleRangePojo.getNumberString()).stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        memberList = memberList.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toList());

        List<String> pageTitleStringList = new ArrayList<>(16);
        // The title takes the form "(dimension-property-value)" followed by the localized caption
        // added below.
        pageTitleStringList.add("(");
        pageTitleStringList.add(ruleRangePojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(ruleRangMemberPojo.getNameString());
        pageTitleStringList.add(")");
        if (CollectionUtils.isEmpty(memberList)) {
            pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空", "RuleManagePlugin3_5", "epm-eb-formplugin"));
            formView.showTipNotification(String.join("", pageTitleStringList));
            return;
        }
        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
        headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        List<Map<String, String>> rowMapList = new ArrayList<>(16);
        dynamicEntryEntityPojo.setRowMapList(rowMapList);
        for (Member member : memberList) {
            Map<String, String> rowMap = new LinkedHashMap<>(2);
            rowMap.put("number", member.getNumber());
            rowMap.put("name", member.getName());
            rowMapList.add(rowMap);
        }
        // The page is display only, so just a close button is offered.
        dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
        DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
    }

    /**
     * 选择模糊匹配后 将路线移动到 模糊匹配上
     */
    public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // The fuzzy matching state is cleared before any early return. Because the finally
            // block always sends the model back, the front end loses its fuzzy list even when
            // nothing is spliced.
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            //找到路线上 已计算的 和 需要移动的 方法的位置
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // An absent next node means the move runs to the end of the row, so the final
                // index stands in as the boundary.
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            // If either uuid is not found in the row, the formula list is left unchanged.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null) {
                return;
            }
            // A last computed node after the target would give an inverted span, so nothing is
            // moved.
            if (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                //已计算的方法位置 在 要移动的方法位置 之后
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            // The view is resolved for the row's own dimension and business model, so the member
            // number is looked up in that dimension's view.
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewIdLong, fuzzyMatchingMemberPojo.getNumberString());
            FormulaPojo newFormulaPojo = new FormulaPojo();
            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setTypeString("member");
            List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);
            for (int i = 0; i < formulaPojoList.size(); i++) {
                // Keeps positions up to the last computed node and from the next node onward, so
                // anything strictly between them is dropped. Example: five formulas, last computed
                // at 1, next at 3, gives 0, 1, new member, 3, 4.
                if (!(i <= lastComputeFormulaPojoIndexInteger || i >= nextNodeFormulaPojoIndexInteger)) {
                    continue;
                }
                // With no next node uuid, the next index is the final position, and that final
                // formula is left out instead of kept. If the last computed node is also the final
                // formula, this skip comes first, so the new member is not inserted either.
                if (StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger) {
                    continue;
                }
                newFormulaPojoList.add(formulaPojoList.get(i));
                // The new member always goes directly after the last computed formula, which
                // places it where the removed span began.
                if (i == lastComputeFormulaPojoIndexInteger) {
                    newFormulaPojoList.add(newFormulaPojo);
                }
            }
            // Drops null entries and text entries with a blank value. Every other type is kept
            // even when its value is empty.
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                } else {
                    return true;
                }
            }).collect(Collectors.toList());
            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        } finally {
            // Runs on every path after modelPojo was parsed, including the early returns inside
            // the try, so the client is always refreshed with the cleared fuzzy state.
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }

}
