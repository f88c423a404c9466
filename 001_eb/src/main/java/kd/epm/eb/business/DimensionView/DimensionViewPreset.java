/*
 * Seeds default dimension views for a model and presets change-type members. presetData asks
 * getDimensionIdMap for the ids of the dimensions named by DimensionViewEnum. It then builds one
 * root-level leaf view per enum entry, saves them in one batch and returns the Entity dimension id
 * mapped to its new view id. isExistPreset looks for a view with source 1 on a named dimension.
 * setChangeTypePresetData is independent of the others: it loads five known change-type members,
 * flags CurrentPeriod for period distribution and attaches the dimension's base view, either as a
 * formula row or as the member's view.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.DimensionViewEnum;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * 维度视图预置实现
 */
public class DimensionViewPreset {

    /**
     * 预置默认维度视图
     * @param modelId 模型ID
     * @return 组织维度预置的维度视图映射 维度ID--视图ID
     */
    public static Map<Long, Long> presetData(String modelId){
        // The result is returned empty, never null, when the model id is blank or none of the
        // model's dimensions match.
        Map<Long, Long> idMap = new HashMap<>(16);
        if (StringUtils.isEmpty(modelId)) {
            return idMap;
        }

        List<DimensionViewEnum> list = DimensionViewEnum.getAll();
        List<DynamicObject> save = new ArrayList<DynamicObject>(list.size());
        Map<String, Long> dimMap = getDimensionIdMap(modelId);
        // With no matching dimensions there is nothing to attach views to, so nothing is built or
        // saved.
        if (dimMap.size() == 0) {
           return idMap;
        }
        for (DimensionViewEnum dimensionViewEnum : list) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            dynamicObject.set("number", dimensionViewEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(dimensionViewEnum.getName(), dimensionViewEnum.getNameKey().getResourceID(), "epm-eb-common"));
            dynamicObject.set("model", modelId);
            // Views are bound to the model's dimension through the enum's dimension number; a
            // number not found in the model yields null here.
            dynamicObject.set("dimension", dimMap.get(dimensionViewEnum.getDimensionNumber()));
            // Each preset view is a root: level 1, parent 0, and a long number made of "!" plus
            // its own number, so number V1 gives !V1.
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + dimensionViewEnum.getNumber());
            dynamicObject.set("isleaf", true);
            dynamicObject.set("source", dimensionViewEnum.getSource());
            dynamicObject.set("parent", 0L); //默认
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0L);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("description", "");
            // Only Entity views are reported back. The key is the dimension id, so if several
            // entries map to Entity, the last one's view id is kept.
            if ("Entity".equals(dimensionViewEnum.getDimensionNumber())) {
                idMap.put(dimMap.get(dimensionViewEnum.getDimensionNumber()), id);
            }
            save.add(dynamicObject);
        }

        // The views are saved in a single batch after all records are built.
        SaveServiceHelper.save(save.toArray(new DynamicObject[]{}));
        return idMap;
    }

    /**
     * 获取维度number-ID的映射map
     * @param modelId 模型ID
     * @return 维度number-ID的映射
     */
    public static Map<String ,Long> getDimensionIdMap(String modelId){
        Map<String ,Long> map = new HashMap<>(16);
        List<String> dimensionNumber = new ArrayList<>(10);
        List<DimensionViewEnum> list = DimensionViewEnum.getAll();
        for (DimensionViewEnum dimensionViewEnum : list) {
            dimensionNumber.add(dimensionViewEnum.getDimensionNumber());
        }

        // As elsewhere, modelId must parse as a long, or NumberFormatException is thrown.
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("number", QCP.in, dimensionNumber);
        // Rows come back ordered by dseq, but only the number-to-id map is kept; if a number
        // repeats, the later row's id is kept.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id,number", new QFilter[]{modelQf, qFilter}, "dseq asc");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                map.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 判断是否存在预置数据
     * @param dimensionNumber 维度编码
     * @param modelId 模型ID
     * @return 是否存在
     */
    public static boolean isExistPreset(String dimensionNumber, String modelId){
        // The model id is compared as the raw string here, while getDimensionIdMap parses it
        // first. Only views whose source is 1 count.
        QFilter qFilter1 = new QFilter("model", QCP.equals, modelId);
        QFilter qFilter2 = new QFilter("dimension.number", QCP.equals, dimensionNumber);
        QFilter sourceQf = new QFilter("source", QCP.equals, "1");
        return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{qFilter1, qFilter2, sourceQf});
    }

    public static void setChangeTypePresetData(Long modelId) {
        // Only these five change-type members are touched; any that the model lacks are simply not
        // loaded.
        List<String> numbers = Arrays.asList("CurrentPeriod", "EndingBalance", "EBChanges", "Occupation", "Execute");
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("number", QCP.in, numbers);
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_changetypemembertree", "id,number,isPeriodDistribution,dimension.id,view,entryentity_formul,entryentity_formul.formulview,entryentity_formul.formula,entryentity_formul.formulaname", qfBuilder.toArray());
        // When no member matches, no view is looked up and nothing is saved.
        if (members.length > 0) {
            // The first member's dimension is used to find one base view, which is then applied to
            // every loaded member.
            long dimensionId = members[0].getLong("dimension.id");
            Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            for (DynamicObject member : members) {
                String number = member.getString("number");
                if ("CurrentPeriod".equals(number)) {
                    member.set("isPeriodDistribution", true);
                }
                // Members with formula data get a new formula row that points at the base view,
                // holding the formula at index 0 and its name at index 1; each call appends
                // another row. All other members get the base view as their view.
                List<String> formulaData = ChangeTypeFormulaEnum.getFormulaData(number);
                if (formulaData != null) {
                    DynamicObjectCollection entryentity_formul = member.getDynamicObjectCollection("entryentity_formul");
                    DynamicObject object = entryentity_formul.addNew();
                    object.set("formulview", viewId);
                    object.set("formula", formulaData.get(0));
                    object.set("formulaname", formulaData.get(1));
                } else {
                    member.set("view", viewId);
                }
            }
            // All modified members are saved together.
            SaveServiceHelper.save(members);
        }
    }
}
