/*
 * Rewrites budget template data during a data-model transfer so that IDs from the source
 * environment point at the matching rows in the target environment. On import, the template model
 * comes from one of two places. In sync mode it is taken from the FID-keyed map that
 * prepareTemplate stores in the shared global parameters; otherwise it is parsed from the current
 * line's value. Each ID found in the model is passed through DataModelImportGetNewValue with its
 * table name, and the rewritten model is serialized back into the current line. On export, the
 * template's dimension map is fetched from DataModelExportService, and prepareSpecialMapFromJson
 * builds an FID-to-FNUMBER map for template rows.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class DMSpecialFeildTemplate {

    private static Log log = LogFactory.getLog(DMSpecialFeildTemplate.class);




    /**
     * Holder idiom: the nested class is initialized on the first getInstance call, and JVM class
     * initialization guarantees the single instance is built exactly once, even across threads.
     */
    private static class InnerClass {
        private static DMSpecialFeildTemplate instance = new DMSpecialFeildTemplate();
    }

    public static DMSpecialFeildTemplate getInstance() {
        return InnerClass.instance;
    }

    /**
     * The private constructor makes getInstance the only way to obtain an instance.
     */
    private DMSpecialFeildTemplate() {
    }

    /**
     * 导入时将模板数据中的ID替换为目标环境的ID,并写回当前行的值
     *
     * @param innerParam
     * @param globlaParams
     */
    @SuppressWarnings("rawtypes")
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // Changes the current line in place and returns nothing; when no model can be found or
        // parsed, the line keeps its original value.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        // A null or blank value means the line holds no template, so there is nothing to remap.
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        ITemplateModel templateModel = null;
        // Sync mode depends on prepareTemplate having published the shared map first: the loop
        // checks every 200 ms until the map holds at least one entry, and an interrupt is only
        // logged before polling resumes.
        if(innerParam.getImportParam().isUseSync()){
            //从外面拿 同步的
            while (globlaParams.getTemplataModels().size()==0){
                try {
                    Thread.sleep(200 );
                    DataModelUtil.doLog("template_threadSleep.",log);
                } catch (InterruptedException e) {
                    DataModelUtil.doLog("template_threadSleep_Error.",log);
                }
            }
             // The model is looked up by the line's FID; a template whose FDATA was empty has no
             // entry, so the method returns with the line unchanged.
             templateModel = globlaParams.getTemplataModels().get(currentLine.getLineJsonObj().getLong("FID"));
            if (templateModel==null){
                return;
            }
        }else{
             // Outside sync mode, each call parses its own model from the stored JSON, so no state
             // is shared between lines.
             templateModel =TemplateModelJSONUtil.parseITemplateModel(value.toString());
        }
        if ( templateModel==null){
            return;
        }
        // Base info carries four IDs, each mapped against its own table (template, catalog, model
        // and dataset); getId and the others are dereferenced without a null check, so base info
        // must have all four set.
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        if (baseInfo != null) {
            baseInfo.setId(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getId().toString(), "t_eb_template", globlaParams, innerParam));
            baseInfo.setCatalog(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getCatalog().toString(), "t_eb_templatecatalog", globlaParams, innerParam));
            baseInfo.setModelID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getModelID().toString(), "t_eb_model", globlaParams, innerParam));
            baseInfo.setDatasetID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getDatasetID().toString(), "t_eb_dataset", globlaParams, innerParam));
        }

        if (templateModel.getDimemsionViews() != null) {
            // setValue writes the new view ID straight into the model's own map, so there is no
            // need to rebuild the map.
            for (Map.Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
                entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globlaParams, innerParam));
            }
        }

        // For fixed templates, only the base info, the dimension views and the per-area dimension
        // property IDs are remapped, and the result is written with the fixed-template serializer.
        // All other models go through the else branch and TemplateModelJSONUtil.
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            if (CollectionUtils.isNotEmpty(fixTemplateModel.getAreaRanges())) {
                for (IMultiAreaSetting areaRange : fixTemplateModel.getAreaRanges()) {
                    Map<String, List<PropertyObj>> dimPropertys = areaRange.getDimPropertys();
                    if (CollectionUtils.isEmpty(dimPropertys)) {
                        continue;
                    }
                    for (Map.Entry<String, List<PropertyObj>> entry : dimPropertys.entrySet()) {
                        List<PropertyObj> properties = entry.getValue();
                        if (CollectionUtils.isEmpty(properties)) {
                            continue;
                        }
                        // Property IDs map through the custom-property table and their value
                        // entries through the custom-property-value table; entries with a null ID
                        // are left as they are.
                        for (PropertyObj propertyObj : properties) {
                            Long targetValue = DataModelImportGetNewValue.getInstance().getTargetValue(propertyObj.getId().toString(),
                                    DataModelTransEnum.customproperty.getTableName(),
                                    globlaParams, innerParam);
                            propertyObj.setId(targetValue);
                            List<PropertyMemObj> propertyValueEntries = propertyObj.getPropertyValueEntries();
                            if (CollectionUtils.isEmpty(propertyValueEntries)) {
                                continue;
                            }
                            for (PropertyMemObj propertyValueEntry : propertyValueEntries) {
                                if (propertyValueEntry.getId() == null) {
                                    continue;
                                }
                                Long targetValueId = DataModelImportGetNewValue.getInstance().getTargetValue(propertyValueEntry.getId().toString(),
                                        DataModelTransEnum.custompropertyvalue.getTableName(),
                                        globlaParams, innerParam);
                                propertyValueEntry.setId(targetValueId);
                            }
                        }


                    }
                }
            }
            // Writes the remapped fixed model back as JSON, replacing the original string on the
            // line.
            currentLine.setValue(FixtemplateSerializerUtil.toJson(templateModel));
        } else {
            //修改rangentity
            if(templateModel.getAreaRangeEntry() != null){
                // Before each lookup, the line's field part is set to the dimension or member
                // number, so every getTargetValue call runs with that number recorded on the
                // current line.
                for(IDimension dimension: templateModel.getAreaRangeEntry().getRowdimensions()){
                    innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                }
                for(IDimension dimension: templateModel.getAreaRangeEntry().getColdimensions()){
                    innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                }
            }
            //视点维度成员
            for(IViewPointDimensionEntry viewentry: templateModel.getViewpointmembentry()){
                // A viewpoint dimension's ID always maps against t_eb_dimension, while its single
                // member maps against the table that DataModelTransEnum derives from the
                // dimension's member model. The member is skipped if it, or its ID, is null.
                IDimension dimension = viewentry.getDimension();
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

                IDimensionMember member = viewentry.getMember();
                // The member table depends on the dimension, so members of different dimensions in
                // the same template are resolved against different tables.
                String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                if (member != null && member.getId() != null) {
                    if (member != null && member.getId() != null) {
                        innerParam.getCurrentLine().setFieldPart(member.getNumber());
                        member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                    }
                }
            }
            //页维度成员
            for(IPageDimensionEntry pageentry: templateModel.getPagemembentry()){
                // A page dimension can hold several members; each non-null member with an ID is
                // remapped against the member table of its dimension.
                IDimension dimension = pageentry.getDimension();
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                for(IDimensionMember member : pageentry.getMembers()){
                    if(member != null && member.getId() != null){
                        innerParam.getCurrentLine().setFieldPart(member.getNumber());
                        member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                    }
                }
            }//partionsetting中维度问题
            // Column partitions are handled before row partitions, and both are walked the same
            // way. The dimension ID maps through t_eb_dimension, members through their dimension's
            // member table, and metric members through t_eb_structofmetric.
            if(templateModel.getPartitionSetting() != null){
                for(RowColPartition rowColDimensionEntry : templateModel.getPartitionSetting().getColPartition()){
                    for(IRowColDimensionEntry rowEntries: rowColDimensionEntry.getRowColDimensionEntries()){
                        IDimension dimension = rowEntries.getDimension();
                        dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                        String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                        for(IDimensionMember member : rowEntries.getMembers()){
                            if(member != null && member.getId() != null){
                                if(member != null && member.getId() != null){
                                    innerParam.getCurrentLine().setFieldPart(member.getNumber());
                                    member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                                }
                            }
                        }
                    }
                    // Column-partition metric members are remapped without a null check on the
                    // member or its ID.
                    for(IMetricDimMmeber metricDimMmeber : rowColDimensionEntry.getMetricDimMmebers()){
                        innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                        metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                    }
                }
                for(RowColPartition rowColDimensionEntry : templateModel.getPartitionSetting().getRowPartition()){
                    for(IRowColDimensionEntry rowEntries: rowColDimensionEntry.getRowColDimensionEntries()){
                        IDimension dimension = rowEntries.getDimension();
                        dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
                        String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                        for(IDimensionMember member : rowEntries.getMembers()){
                            if(member != null && member.getId() != null){
                                innerParam.getCurrentLine().setFieldPart(member.getNumber());
                                member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                            }
                        }
                    }
                    for(IMetricDimMmeber metricDimMmeber : rowColDimensionEntry.getMetricDimMmebers()){
                        if(metricDimMmeber != null && metricDimMmeber.getId() != null){
                            if(metricDimMmeber != null && metricDimMmeber.getId() != null){
                                innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                                metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                            }
                        }
                    }
                }
            }
            // Writes the remapped non-fixed model back as JSON through TemplateModelJSONUtil.
            currentLine.setValue(TemplateModelJSONUtil.toJSONString(templateModel));
        }
    }


    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {
        // Returns null only when the template row has no data. Otherwise it returns the entry for
        // this template ID from the export service's map, or a new empty map when that entry is
        // absent.
        Map<String, Set<String>> dimMap = null;
        String tempData = obj.getString("data");
        if (StringUtils.isEmpty(tempData)) {
            return dimMap;
        }
        Long tempId = obj.getLong("id");
        String tempType = obj.getString("templatetype");
        // The export service takes the template's id, type, raw data and model ID and returns a
        // map keyed by template ID; only this template's entry is used.
        Map<Long, Map<String, Set<String>>> tempDimMap = DataModelExportService.getInstance().getTemplateDimMap(tempId, tempType, tempData, modelId);
        dimMap = tempDimMap.get(tempId);
        return null == dimMap ? new HashMap<>(16) : dimMap;
    }

    /**
     * 准备 tableName和Obj 对应 templateId和Number对应map
     *
     * @param innerParam
     * @param allJsonObject
     * @return
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        // Only lines whose main table is t_eb_template fill the map, using the t_eb_template array
        // under the line's form ID. Each row maps its FID string to its FNUMBER, and a repeated
        // FID keeps the last row. The result is always a one-element list, and its map is empty
        // for any other table.
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_template")) {
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_template");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

    /**
     * 现在全部文件都读取到了内存中,筛选出来放入globlaParams
     * @param jsonCurTableAllDatas
     * @param globalParam
     */
    public void prepareTemplate(JSONArray jsonCurTableAllDatas, DataModelGlobalParam globalParam) {
        // With null input the method returns before the shared template map is set.
        if (jsonCurTableAllDatas == null){
            return;
        }
        // The map is keyed by template FID and sized to the number of rows; prepareTemplate fills
        // it once, and each sync-mode import line then reads from it.
        ConcurrentHashMap<Long,ITemplateModel> returns = new ConcurrentHashMap<>(jsonCurTableAllDatas.size());
        for (Object jsonCurLineObj : jsonCurTableAllDatas){
            JSONObject jsonCurLineDate = (JSONObject)jsonCurLineObj;
            Long tempId = jsonCurLineDate.getLong("FID");
            String dataStr = jsonCurLineDate.getString("FDATA");
            // Rows with an empty FDATA get no map entry, so the import for that FID returns
            // without changes.
            if (StringUtils.isEmpty(dataStr)){
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(dataStr);
            returns.put(tempId, templateModel);
        }
        // Replaces any earlier map as a whole; once the map has at least one entry, the import
        // waiting loop stops.
        globalParam.setTemplataModels(returns);

    }

}
