/*
 * Exports a data model to JSON and can check the result by running the import logic in check-only
 * mode. Both public entry points share one preprocessing step: when the filter map is non-empty,
 * reDimFilter rewrites it, viewMemberHandler widens its view, view-member and dimension-member
 * entries, and the rewritten map is stored back on the parameter. dataModelExport then builds the
 * JSON, optionally checks it and writes a download file, Base64-serialized when isUseEncry is
 * true. dataModelJsonForAPI returns the JSON string directly. Subclasses can adjust the check's
 * import settings through the setImportParams hook.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * 导出主类
 */
public class DataModelExportMain {

    private static Log log = LogFactory.getLog(DataModelExportMain.class);

    /**
     * 导出模型数据
     * 根据指定的模型ID导出模型数据，可根据过滤条件过滤导出数据
     *
     * @param dmParam 导出参数，包含过滤条件
     * @return 返回导出结果，包含校验信息和下载文件的URL
     */
    public DataModelImportResult dataModelExport(DataModelExportParam dmParam) {

        // Keys are entity names such as eb_dimensionview or eb_viewmember, each mapped to the ids
        // to export.
        Map<String,Set<Long>> modelMap = dmParam.getFilterMaps();
        Long modelId = dmParam.getModelid();
        // 过滤条件不为空
        if (modelMap != null && modelMap.size() > 0){
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            //预处理逻辑
            Map<String,Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            // 视图成员导出处理
            viewMemberHandler(modelId,redimFilterMap);
            // doExport receives only dmParam, so the rewritten filters reach the JSON builder only
            // by being stored here first.
            dmParam.setFilterMaps(redimFilterMap);
            return doExport(dmParam);
        }else{
            return doExport(dmParam);
        }
    }

    /**
     * 执行导出操作，根据提供的参数对模型数据进行转换并下载为JSON文件。
     *
     * @param dmParam 模型导出参数对象，包含模型的相关信息和配置。
     * @return 返回导出结果，包含下载的JSON文件的URL路径。
     */
    private DataModelImportResult doExport(DataModelExportParam dmParam){

        DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
        // 得到最终的模型JSON
        JSONObject json = dataTransObj.getModelJson(dmParam);

        // 开始去校验数据的有效性
        DataModelUtil.doLog("export_Form_Finish_begin_checkDataValiad:" + dmParam.getModelNumber(), log);
        // When isCheckDataValiad is false this is a new result with nothing set.
        DataModelImportResult result = checkDataValiad(dmParam, json);

        DataModelUtil.doLog("export_Form_Finish_end_checkDataValiad:" + dmParam.getModelNumber(), log);
        String url = "";
        // The file is written when isBreakOutput is false, or when the check left no tips; e.g.
        // isBreakOutput true with two tips leaves url empty and returns just the tips.
        if (!dmParam.isBreakOutput() || result.getTipInfos().size() <= 0) {
            if (dmParam.isUseEncry()) {
                String encodeToString;
                try {
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64:" + dmParam.getModelNumber(), log);
                    encodeToString = SerializationUtils.serializeToBase64(json.toJSONString());
                    // Drops the reference so the JSON object is no longer held while the file is
                    // written.
                    json = null;
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64_end:" + dmParam.getModelNumber(), log);
                }catch (Exception e){
                    result.setHasErrorData(true);
                    result.getTipInfos().add(String.join("|","Service.DataModelExportMain.doExport", e.getMessage()));
                    return result;
                }
                url = DataModelCommon.getInstance().downloadJsonFile(encodeToString, dmParam.getModelNumber());

            } else {
                url = DataModelCommon.getInstance().downloadJsonFile(json, dmParam.getModelNumber());
            }
            DataModelUtil.doLog("export_Form_Finish_downloadJsonFile:" + dmParam.getModelNumber(), log);
        }
        result.setOutFileUrl(url);
        return result;
    }

    protected DataModelImportResult checkDataValiad(DataModelExportParam dmParam, JSONObject json){
        DataModelImportResult result = new DataModelImportResult();
        if (dmParam.isCheckDataValiad()) {
            DataModelImportParam ImportParam = getImportParam(dmParam);
            // The check gets the JSON built above in memory; getImportParam gives it no fileUrl.
            ImportParam.setJsonAllObject(json);
            result = new DataModelImportDetail().importDataLoop(ImportParam);
        }
        return result;
    }

   private DataModelImportParam getImportParam(DataModelExportParam dmParam){
       DataModelImportParam ImportParam = new DataModelImportParam(false, "3");
       ImportParam.setOnlyCheckDataValiad(true);
       // Source and target are both the exported model, so the data is checked against the model
       // it came from.
       ImportParam.setFromModelID(dmParam.getModelid());
       ImportParam.setToModelID(dmParam.getModelid());
       ImportParam.setDatasourceId(1L);
       ImportParam.setFileUrl(null);
       ImportParam.setExist(false);
       ImportParam.setFileName(dmParam.getModelNumber() + ".json");
       ImportParam.setBreakImport(true);
       ImportParam.setSkipErrData(true);
       // 默认设置为8888
       ImportParam.setSqlBatch(8888);
       // Runs last, so an override of the hook can change any value set above.
       setImportParams(ImportParam);
       return ImportParam;
    }

    /**
     * 根据提供的参数对模型数据进行转换并返回JSON字符串。
     *
     * @param dmParam 模型导出参数对象，包含模型的相关信息和配置。
     * @return 返回模型数据的JSON字符串。
     */
    public String dataModelJsonForAPI(DataModelExportParam dmParam){

        Map<String,Set<Long>> modelMap = dmParam.getFilterMaps();
        Long modelId = dmParam.getModelid();
        // 过滤条件不为空
        if (modelMap != null && modelMap.size() > 0){
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            //预处理逻辑
            Map<String,Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            // 视图成员导出处理
            viewMemberHandler(modelId,redimFilterMap);
            dmParam.setFilterMaps(redimFilterMap);
           return doExportJSONForAPI(dmParam);
        }else{
            return doExportJSONForAPI(dmParam);
        }
    }

    /**
     * 根据提供的参数对模型数据进行转换并返回JSON字符串。
     *
     * @param dmParam 模型导出参数对象，包含模型的相关信息和配置。
     * @return 返回模型数据的JSON字符串。
     */
    private String doExportJSONForAPI(DataModelExportParam dmParam){
        DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
        // 得到最终的模型JSON
        JSONObject json = dataTransObj.getModelJson(dmParam);
        // This path calls no check and writes no file; the caller gets the raw JSON text.
        return json.toJSONString();
    }

    /**
     * 视图成员数据处理:
     * 1.过滤条件中的视图若为维度视图，补充该维度的基础视图
     * 2.按视图查询视图成员，重新设置视图成员过滤条件，并补充相关维度的维度成员
     * @param modelId 模型ID
     * @param redimFilterMap 查询过滤条件
     */
    protected void viewMemberHandler(Long modelId,Map<String, Set<Long>> redimFilterMap) {
        Set<Long> viewSet = redimFilterMap.get("eb_dimensionview");
        if(viewSet != null && viewSet.size() > 0){
            // viewSetIds is a copy taken before base views are added to viewSet, so the
            // view-member query below only covers the originally requested views.
            Set<Long> viewSetIds = new HashSet<>(16);
            viewSet.forEach(e -> viewSetIds.add(e));
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("id", "in", viewSetIds);
            // 查询视图
            DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter,qFilter1});
            Set<Long> dimIdSet = new HashSet<>(16);
            for (DynamicObject member : views) {
                // Per the method doc, views with source 0 are dimension views; their dimensions
                // are collected so that their base views, source 1, can be added.
                if(member.getLong("source") == 0){
                    // 视图对应的维度
                    dimIdSet.add(member.getLong("dimension"));
                }
            }
            if(dimIdSet.size() > 0){
                QFilter qFilter2 = new QFilter("dimension", "in", dimIdSet);
                QFilter qFilter3 = new QFilter("source", "=","1");
                // 查询基础视图
                DynamicObjectCollection baseViews = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter,qFilter2,qFilter3});
                // viewSet is the set stored in the map itself, so adding here puts the base views
                // into the eb_dimensionview filter without a put.
                viewSet.addAll(baseViews.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()));
            }
            QFilter qFilter4 = new QFilter("view", "in", viewSetIds);
            DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "id", new QFilter[]{qFilter,qFilter4});
            Set<Long> memberIdSet = members.stream().map(member -> member.getLong("id")).collect(Collectors.toSet());
            // 视图成员重新赋值
            redimFilterMap.put("eb_viewmember", memberIdSet);
            if(dimIdSet.size() > 0){
                QFilter idQf = new QFilter("id", "in", dimIdSet);
                DynamicObjectCollection dimenions = QueryServiceHelper.query("epm_dimension", "id,membermodel", new QFilter[]{idQf});
                if (dimenions!=null) {
                    for (DynamicObject dimenion : dimenions) {
                        // membermodel names the entity that holds the dimension's members, and
                        // that entity becomes the key in the filter map.
                        getDimensionMember(dimenion.getString("membermodel"), dimenion.getLong("id"),redimFilterMap);
                    }
                }
            }
        }
    }

    /**
     * 获取维度成员
     * @param entity    维度成员表名
     * @param dimId     维度成员所属维度
     * @param redimFilterMap 查询过滤器
     */
    private void getDimensionMember(String entity, Long dimId , Map<String, Set<Long>> redimFilterMap){
        QFilter dimIdQf = new QFilter("dimension", "=", dimId);
        DynamicObjectCollection members = QueryServiceHelper.query(entity, "id", new QFilter[]{dimIdQf});
        // With no members the map is left untouched, so no empty entry is added.
        if(members == null || members.size() ==0) {
            return;
        }
        // An existing set is extended in place, while a new set is only kept because of the put
        // below; e.g. a missing key plus members {3, 4} adds entity -> {3, 4}.
        Set<Long> set = redimFilterMap.getOrDefault(entity, new HashSet<>(16));
        for (DynamicObject member : members) {
            set.add(member.getLong("id"));
        }
        redimFilterMap.put(entity,set);
    }

    /**
     * Empty here, so without an override the check uses exactly the values set in getImportParam.
     */
    protected void setImportParams(DataModelImportParam dmParam){};
}
