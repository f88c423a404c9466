/*
 * Handles business-rule fields of a line during data model import and export. The import methods
 * rewrite a line's condition JSON, period-variable map, comma-separated rule ids and dynamic
 * member list to the target model's ids, and each one leaves a null or empty value untouched. On
 * export it gathers, per dimension number, the member numbers referenced by a rule's usescope
 * conditions and by its formula, and merges both into one map. The static transCondition2NumberSet
 * overloads chain from a serialized condition string to a parsed list. The list is then expanded
 * member condition by member condition through the model cache, by range, optionally keeping only
 * leaves.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

/**
 * 业务规则相关特殊字段的导入导出处理（旧版）
 */
public class DMSpecialFeildBizruleSetOld {

 
    private static Log log = LogFactory.getLog(DMSpecialFeildBizruleSet.class);

    /**
     * Holder class: the JVM creates the single instance the first time getInstance is called.
     */
    private static class InnerClass {
        private static DMSpecialFeildBizruleSetOld instance = new DMSpecialFeildBizruleSetOld();
    }

    public static DMSpecialFeildBizruleSetOld getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildBizruleSetOld() {

    }


///////////////////////////导入//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 从当前行获取条件JSON，将其中的维度id替换为目标模型中的新id
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {

        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // A null or empty condition list leaves the line unchanged; otherwise only each
        // condition's dimension id is remapped against t_eb_dimension.
        List<FormulaCondition> list = RuleManageJsonUtil.getConditions2(value.toString());
        if (list == null || list.size() == 0) {
            return;
        }
        for (FormulaCondition formula : list) {
            formula.setDimension(DataModelImportGetNewValue.getInstance().getTargetValue(formula.getDimension().toString(), "t_eb_dimension", globlaParams, innerParam));
        }
        // 写回当前行
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeValueAsString(list));


    }


    /**
     * Each value of the JSON map is remapped against t_eb_periodvariable and its key is kept; a
     * null deserialization leaves the line unchanged.
     */
    public void getSpeicalFieldString2_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // 如果是map {"CUR":"25230000"}

        Map<String, Long> periodoffsetMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
        if (periodoffsetMap == null) {
            return;
        }
        for (Map.Entry<String, Long> entry : periodoffsetMap.entrySet()) {
            entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_periodvariable", globlaParams, innerParam));
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(periodoffsetMap));


    }

    /**
     * Comma-separated ids are remapped one by one against t_eb_bizruleset and rejoined in the same
     * order; a value of only commas splits to nothing and is left as is.
     */
    public void getSpeicalFieldString3_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        String[] split = value.toString().split(",");
        if (split == null || split.length == 0) {
            return;
        }
        for (int i = 0; i < split.length; i++) {
            split[i] = DataModelImportGetNewValue.getInstance().getTargetValue(split[i], "t_eb_bizruleset", globlaParams, innerParam).toString();
        }
        innerParam.getCurrentLine().setValue(StringUtils.join(split, ","));

    }

    public void getSpeicalFieldString4_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }

        // The member list is read as a DynamicInfoCollection whose properties dimNum and id are
        // read and written by name, as in the sample below; a null collection leaves the line
        // unchanged.
        DynamicInfoCollection dynamicInfo = RuleManageJsonUtil.getDyInfoCollection(value.toString());
        if (dynamicInfo == null) {
            return;
        }

        // 格式如下
        // [{"name":"借方累计发生额","id":"163769512","number":"DEBIT","dimNum":"Account"}]
        for (DynamicInfoCollection.InfoObject memb : dynamicInfo.getValues()) {
            String memberTableName = "" ;

            // A dimNum that DataModelTransEnum does not know sends the id to t_eb_structofdefined;
            // there is no variable check here, so the id is resolved in a member table.
            if (null == DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum"))) {
                // 说明是自定义维度
                memberTableName = "t_eb_structofdefined" ;
            } else {
                memberTableName = DataModelTransEnum.getEnumByNumber((String) memb.getValueByPropName("dimNum")).getTableName();
            }


            // The id property is overwritten with whatever getTargetValue returns, and the whole
            // collection is then reserialized with writeInfoAsString.
            memb.setValueByPropName("id", DataModelImportGetNewValue.getInstance().getTargetValue((String) memb.getValueByPropName("id"), memberTableName, globlaParams, innerParam));
        }
        innerParam.getCurrentLine().setValue(RuleManageJsonUtil.writeInfoAsString(dynamicInfo));

    }



////////////////////////////////////导出///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 返回使用范围及公式中用到的dimension的code和member的code
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {

        Map<String, Set<String>> dimMap = null;
        dimMap = new HashMap<String, Set<String>>(16);

        // Members from usescope and from the formula go into the same dimMap, so a dimension used
        // by both ends up with the union of the two sets of member numbers.
        String scopeString = obj.getString("usescope");

        // The model cache is fetched here and handed down, so the list overload does not need to
        // look it up itself.
        transCondition2NumberSet(scopeString, dimMap, modelId, ModelCacheContext.getOrCreate(modelId));


        DataModelExportService.getInstance().getFormulaAcc(dimMap, obj.getLong("id"),modelId);
       
        return null == dimMap ? new HashMap<String, Set<String>>(16) : dimMap;
    }


    /**
     * Convenience overload that keeps every member, leaf or not, by passing LeafFeature.ALL.
     */
    public static void transCondition2NumberSet(String conditonseri, Map<String, Set<String>> outRef_memberMap,
                                                long modelid, IModelCacheHelper modelCache) {
        transCondition2NumberSet(conditonseri, outRef_memberMap, modelid, modelCache, LeafFeature.ALL);
    }

    /**
     * 根据条件范围收集各维度的成员编码
     */
    public static void transCondition2NumberSet(String conditonseri, Map<String, Set<String>> outRef_memberMap,
                                                long modelid, IModelCacheHelper modelCache, LeafFeature leafFeature) {
        // Null or empty condition text, a missing output map, or model id 0 returns without
        // touching the map.
        if (conditonseri == null || conditonseri.isEmpty()
                || outRef_memberMap == null
                || modelid == 0
        ) {
            return;
        }
        List<FormulaCondition> lists = RuleManageJsonUtil.getConditions2(conditonseri);
        // includeLeaf is false on this path, so each member condition's own range is used.
        transCondition2NumberSet(lists, outRef_memberMap, modelid, modelCache, leafFeature, false);
    }


    /**
     * 根据条件范围收集各维度的成员编码
     */
    public static void transCondition2NumberSet(List<FormulaCondition> conditons,
                                                Map<String, Set<String>> outRef_memberMap,
                                                long modelid,
                                                IModelCacheHelper modelCache,
                                                LeafFeature leafFeature, boolean includeLeaf) {
        if (conditons == null || conditons.isEmpty()
                || outRef_memberMap == null
        ) {
            return;
        }

        // 未传入缓存时按模型获取
        if (modelCache == null) {
            // A cache passed in by the caller is preferred; when it is absent, the cache comes
            // from ModelCacheContext for modelid, and if that also yields null nothing is
            // collected.
            modelCache = ModelCacheContext.getOrCreate(modelid);
        }
        if (modelCache == null) {
            return;
        }
        for (FormulaCondition condition : conditons) {
            String dimensionNumber = condition.getDimensionNumber();
            // Conditions with no member list add nothing, not even an empty set for their
            // dimension.
            if (null == condition.getMemberList() || condition.getMemberList().isEmpty()) {
                continue;
            }
            // Sets are kept per dimension number across conditions and across calls that pass the
            // same map, so results accumulate rather than replace.
            Set<String> members = outRef_memberMap.computeIfAbsent(dimensionNumber, k -> new HashSet<>(16));
            for (MemberCondition memberCondition : condition.getMemberList()) {
                // With includeLeaf true, every member condition is expanded with the fixed range
                // "50" instead of its own; the range must be numeric text, or Integer.parseInt
                // throws NumberFormatException.
                String range = includeLeaf ? "50" : memberCondition.getRange();
                List<Member> member = modelCache.getMember(dimensionNumber, memberCondition.getNumber(), Integer.parseInt(range));
                Set<String> collect;
                // LeafFeature.LEAF keeps only members whose isLeaf is true; any other feature, ALL
                // included, keeps every member that getMember returns.
                if (leafFeature == LeafFeature.LEAF) {
                    collect = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
                members.addAll(collect);
            }
        }
    }

}
