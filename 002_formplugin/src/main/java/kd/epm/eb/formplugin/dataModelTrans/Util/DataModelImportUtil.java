/*
 * Prepares and runs a data model import from exported JSON. importModel checks the required inputs
 * in turn; at the first one missing it puts an error result in resultArr[0] and returns null.
 * Otherwise it builds a DataModelImportParam with getImportParam and stores the result of
 * DataModelImportMain.doSave in resultArr[0]. For ADD imports, or an unknown type, the JSON's
 * model id, number and name are rewritten to the target's values before parsing; other types leave
 * the JSON as it is and pass the target id on the parameter. Further helpers look up or generate
 * model ids and test rubbish-data sets.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportTypeEnum;

public class DataModelImportUtil {

    /**
     * 判断是否存在目标模型，存在的话返回模型ID，否则返回0
     */
    public static Long loadModelIdByNumber(String modelNumber){
        // 判断该模型Number在epm_model下是否存在
        QFilter qFilter = new QFilter("shownumber","=",modelNumber);
        // Not limited by report type, unlike DataModelCommon.isExistAndModelID. Returns 0 when no
        // model has the number.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("epm_model","id",qFilter.toArray());
        if(loadSingle!=null){
            return loadSingle.getLong("id");
        }
        return 0L;
    }

    /**
     * resultArr is an output slot: the caller passes an array of at least one element and reads
     * the outcome from index 0, whether it is a validation failure or the save result.
     */
    public static DataModelImportParam importModel( String json,
                                                    Long toModelId,
                                                    String toModelNumber,
                                                    String toModelName,
                                                    Long toMainModelAdmin,
                                                    Long datasourceId,
                                                    String importType,
                                                    DataModelImportResult[] resultArr,
                                                    boolean isSubSync,
                                                    Date syncDate,
                                                    Long executeUserId) {
        // The checks run in order and stop at the first failure, so only one message is ever
        // reported.
        if(StringUtils.isEmpty(json)){
            dealResultObj(resultArr, new MultiLangEnumBridge("目标体系JSON不能为空。", "DataModelImportUtil_0", "epm-eb-formplugin"));
            return null;
        }
        if(IDUtils.isNull(toModelId)){
            dealResultObj(resultArr, new MultiLangEnumBridge("目标体系ID不能为空。", "DataModelImportUtil_1", "epm-eb-formplugin"));
            return null;
        }
        if(StringUtils.isEmpty(toModelNumber)){
            dealResultObj(resultArr, new MultiLangEnumBridge("目标体系NUMBER不能为空。", "DataModelImportUtil_2", "epm-eb-formplugin"));
            return null;
        }
        if(IDUtils.isNull(datasourceId)){
            dealResultObj(resultArr, new MultiLangEnumBridge("目标体系数据源ID不能为空或0。", "DataModelImportUtil_3", "epm-eb-formplugin"));
            return null;
        }

        DataModelImportParam importParam = DataModelImportUtil.getImportParam(json,toModelNumber, toModelId, toModelName, datasourceId, importType);
        // getImportParam sets breakImport to false. This line must come after it so that the
        // import stops on error data, which isBreakImport tests.
        importParam.setBreakImport(true);
        resultArr[0] = (new DataModelImportMain()).doSave(importParam);
        return importParam;
    }

    /**
     * Replaces anything already in slot 0 with a new result that is flagged as erroneous and
     * carries the single tip.
     */
    private static void dealResultObj(DataModelImportResult[] resultArr, MultiLangEnumBridge multiLangEnumBridge){
        resultArr[0] = new DataModelImportResult();
        resultArr[0].setHasErrorData(true);
        resultArr[0].setTipInfos(Collections.singleton(multiLangEnumBridge));
    }

    public static DataModelImportParam getImportParam(String json,
                                                      String modelNumber,
                                                      Long newModelId,
                                                      String toModelName,
                                                      Long datasourceId,
                                                      String importType) {
        Boolean isExist = false;
        DataModelImportParam importParam = new DataModelImportParam(isExist,importType);
        // 新增导入时，将JSON中的源模型ID、编码、名称替换为目标模型的值
        Map<String, String> fromJson = getModelIdFromJson(json);
        String jsonModelId = fromJson.get("FID");
        // A null enum, meaning an unknown code, takes the same path as ADD.
        ImportTypeEnum importTypeEnum = ImportTypeEnum.getImportTypeEnumByCode(importType);
        // 非新增导入类型时，使用传递过来的模型ID
        if(importTypeEnum==null || importTypeEnum.getCode().equals(ImportTypeEnum.ADD.getCode())){
            if(IDUtils.isNotNull(newModelId) && !newModelId.toString().equals(jsonModelId)){
                // Plain text replacement across the whole JSON string: each occurrence of the
                // source id's characters in any table is changed to the new id.
                json = json.replaceAll(jsonModelId, newModelId.toString());
            }
            String jsonModelNumber = fromJson.get("FNUMBER");
            // jsonModelNumber is read from FSHOWNUMBER, and both FNUMBER and FSHOWNUMBER are set
            // to the target number.
            if(StringUtils.isNotEmpty(modelNumber) && !jsonModelNumber.equals(modelNumber)) {
                json = getReplaceJsonValue(json,modelNumber,"FNUMBER", "t_eb_model");
                json = getReplaceJsonValue(json,modelNumber,"FSHOWNUMBER", "t_eb_model");
            }
            if(StringUtils.isNotEmpty(toModelName)){
                // The name is written to both the model table row and its multilingual table row.
                json = getReplaceJsonValue(json,toModelName,"FNAME", "t_eb_model");
                json = getReplaceJsonValue(json,toModelName,"FNAME", "t_eb_model_l");
            }
        }else {
            importParam.setToModelID(newModelId);
        }
        // OrderedField keeps the keys in their text order, so tables and columns come out in the
        // same order as in the export.
        JSONObject jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
        importParam.setDatasourceId(datasourceId);
        importParam.setJsonAllObject(jsonObject);
        importParam.setSkipErrData(false);
        importParam.setBreakImport(false);
        // 999 is not logBatch, so DataModelCommon.isSpecSqlBatch is false for parameters built
        // here.
        importParam.setSqlBatch(999);
        return importParam;
    }

    /**
     * json串的替换FNUMBER、FSHOWNUMBER、FNAME三个字段的值
     * */
    private static String getReplaceJsonValue(String json,String value,String fieldKey,String tableName){
        // Each call parses and re-serializes the whole JSON. It edits the same row
        // getModelIdFromJson reads: index 1 when the table has more than one row, otherwise index
        // 0.
        JSONObject jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
        JSONObject modelObj = (JSONObject)jsonObject.get("epm_model");
        int count=modelObj.getJSONArray(tableName).size();
        JSONObject jsonobj;
        if(count >1){
            jsonobj =   (JSONObject)modelObj.getJSONArray(tableName).get(1);
        }else {
            jsonobj =  (JSONObject)modelObj.getJSONArray(tableName).get(0);
        }
        jsonobj.put(fieldKey,value);
        return jsonObject.toJSONString();
    }

    public static Long createModelId(){
        // Retries recursively with a fresh global id until no epm_model record has that id.
        long modelId = DB.genGlobalLongId();
        QFilter qFilter = new QFilter("id", "=",modelId);
        DynamicObject object = QueryServiceHelper.queryOne("epm_model", "datasource", qFilter.toArray());
        if(object == null){
            return modelId;
        }else {
            return createModelId();
        }
    }

    /**
     * 从JSON中获取源模型的ID（FID）和编码（FNUMBER）
     */
    private static Map<String, String> getModelIdFromJson(String json){
        // The "FNUMBER" entry of the returned map holds the model's FSHOWNUMBER value, not its
        // FNUMBER.
        Map<String, String> returnMap = new HashMap<>(16);
        JSONObject jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
        JSONObject modelObj = (JSONObject)jsonObject.get("epm_model");
        int count=modelObj.getJSONArray("t_eb_model").size();
        JSONObject jsonobj;
        if(count >1){
            jsonobj =   (JSONObject)modelObj.getJSONArray("t_eb_model").get(1);
        }else {
            jsonobj =  (JSONObject)modelObj.getJSONArray("t_eb_model").get(0);
        }
        returnMap.put("FID",jsonobj.getString("FID"));
        returnMap.put("FNUMBER",jsonobj.getString("FSHOWNUMBER"));
        return returnMap;
    }
    // 判断是否是废数据
    public static boolean isRubishData(String tableName, Long fid, DataModelGlobalParam globlaParams) {
        // False when tableName is null, when there is no rubbish map, when the table has no set,
        // or when fid is not in that set.
        if(tableName != null && globlaParams.getRubishDatas() != null){
            Set<Long> rubishDatas = globlaParams.getRubishDatas().get(tableName);
            if(rubishDatas != null && rubishDatas.contains(fid)){
                return true;
            }
            return false;
        }
        return false;
    }
}
