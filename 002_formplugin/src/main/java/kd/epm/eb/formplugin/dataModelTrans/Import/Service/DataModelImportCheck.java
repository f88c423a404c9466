/*
 * Validates an import parameter object before a data-model import and fills in the fields it
 * derives from inline JSON. It is a lazily created singleton. checkImportParams rejects a request
 * that has neither a file URL nor a JSON object. When JSON is supplied, it generates a file name
 * and hands off to apiCheckAndSetImportParam, which reads the model rows and picks the
 * existing-model or new-model branch by toModelID. Every failed check throws KDBizException; only
 * a null parameter returns false.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

/**
 * model import check params ,singleton
 */
public class DataModelImportCheck {

	/**
	 * Holder idiom: the JVM creates the instance once, when getInstance first touches this class.
	 */
	private static class InnerClass {
		private static DataModelImportCheck instance = new DataModelImportCheck();
	}

	public static DataModelImportCheck getInstance() {
		return InnerClass.instance;
	}

	private DataModelImportCheck() {

	}

	/**
	 * check imput params,and set params base json info.
	 * @param importParam  checked and setted params object.
	 * @return true: check ok, false: check fail.
	 */
	public boolean checkImportParams(DataModelImportParam importParam) {

		if (importParam == null) {
			return false;
		}
		// A request with a file URL and no JSON passes with no further checks here.
		if (StringUtils.isEmpty(importParam.getFileUrl()) && importParam.getJsonAllObject() == null) {
			throw new KDBizException(ResManager.loadKDString("fileUrl和jsonObject不能全为空。","DataModelImportCheck_0","epm-eb-formplugin",new Object[0]));
		}
		if (importParam.getJsonAllObject() != null) {
			// The name has one-second precision, so two imports started in the same second get the
			// same name.
			importParam.setFileName("api_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			apiCheckAndSetImportParam(importParam);
		}
		return true;
	}
	
	/**
	 * check params in api situation.
	 * @param importParam  checked and setted params object.
	 */
    private void apiCheckAndSetImportParam(DataModelImportParam importParam){
           	
    	JSONObject modelJsons = DataModelReadJsonFile.getInstance().readJsonFile(importParam, "epm_model");
    	if(modelJsons == null) {
    		throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    	}
    	// Only the row at index 1 is read, so the array needs at least two entries, otherwise the
    	// else branch throws.
    	int count = modelJsons.getJSONArray("t_eb_model").size();
    	if(count > 1) {
    		JSONObject modelSingleLineData = (JSONObject)modelJsons.getJSONArray("t_eb_model").get(1);
    		String modelIdJson = modelSingleLineData.getString("FID");
    		String modelNumberJson = modelSingleLineData.getString("FSHOWNUMBER");
    		if(StringUtils.isEmpty(modelIdJson) || StringUtils.isEmpty(modelNumberJson)) {
        		throw new KDBizException(ResManager.loadKDString("json中的体系id或者number为空。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
        	}
    		// Long.valueOf throws NumberFormatException if FID is not numeric.
    		importParam.setFromModelID(StringUtils.isEmpty(modelIdJson)?null:Long.valueOf(modelIdJson));
    		// A toModelID that is null or 0 means a new model is being created.
    		if(importParam.getToModelID()!=null && importParam.getToModelID().compareTo(0L)!=0) {
    			apiCheckAndSetImportParamExist(importParam, modelSingleLineData);    			
    		}else {
    			apiCheckAndSetImportParamNoExist(importParam, modelSingleLineData);
    		}
    	}else {
    		throw new KDBizException(ResManager.loadKDString("json中没有体系表的数据或者体系表的数据没有fathertable行。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    	}
    	modelJsons=null;
    }
    
    /**
     * check params in api situation, when model is exist.
     * @param importParam  checked and setted params object.
     * @param modelSingleLineData  model basic info.
     */
    private void apiCheckAndSetImportParamExist(DataModelImportParam importParam,JSONObject modelSingleLineData) {
    	importParam.setExist(true);
    	// This branch only confirms that the target model exists; the JSON row is not checked
    	// against it.
    	if(!DataModelCommon.getInstance().isModelExist(importParam.getToModelID())) {
    		throw new KDBizException(ResManager.loadKDString("传入的目标体系toModelID在系统中不存在。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    	}
    }
    
    /**
     * check params in api situation, when model not exist.
     * @param importParam  checked and setted params object.
     * @param modelSingleLineData  model basic info.
     */
    private void apiCheckAndSetImportParamNoExist(DataModelImportParam importParam,JSONObject modelSingleLineData) {
    	importParam.setExist(false);
    	// The model is looked up by show number and model type, and a result of 0 is treated as
    	// not found.
    	Long modelIdDB = DataModelCommon.getInstance().isExistAndModelID(modelSingleLineData.getString("FSHOWNUMBER"),null,modelSingleLineData.getString("MODELTYPE"));
    	if(!modelIdDB.toString().equalsIgnoreCase("0")) {
    		throw new KDBizException(ResManager.loadKDString("json中的体系number已经存在，却没有传入toModelId，不能进行新增导入。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    	}else {
    		// A new-model import needs a non-zero datasource and importType "3". For example, with
    		// fromModelID 123 the target id also becomes 123.
    		if(importParam.getDatasourceId()!=null && importParam.getDatasourceId()!=0L) {
    			 if(!importParam.getImportType().equalsIgnoreCase("3")) {
    				 throw new KDBizException(ResManager.loadKDString("新增体系导入，但却不是新增导入方式。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    			 }else {
    				 importParam.setToModelID(importParam.getFromModelID());
    			 }
    		}else {
    			throw new KDBizException(ResManager.loadKDString("新增体系导入，但没有传入数据源信息。","DataModelImportCheck_1","epm-eb-formplugin",new Object[0]));
    		}
    	}
    }
	
}
