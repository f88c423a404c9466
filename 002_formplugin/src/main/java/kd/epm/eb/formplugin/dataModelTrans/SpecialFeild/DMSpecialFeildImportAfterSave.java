/*
 * Dispatches the post-save handling of imported table data by table name, comparing
 * case-insensitively. Analysis scheme column data goes to doAnalyzeSchemeCols, and model data goes
 * to updateModelInfo. Any other table does nothing.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

public class DMSpecialFeildImportAfterSave {
	
	private static Log log = LogFactory.getLog(DMSpecialFeildImportAfterSave.class);

	private static class InnerClass {
		private static DMSpecialFeildImportAfterSave instance = new DMSpecialFeildImportAfterSave();
	}
	
	public static DMSpecialFeildImportAfterSave getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildImportAfterSave() {
	}
	
	/**
	 * 方案保存后维度信息处理
	 * @param table
	 * @param jsonTableAllData
	 * @param innerParam
	 * @param globlaParams
	 */
	public void afterSave(String table,JSONArray jsonTableAllData,DataModelInnerParam innerParam,DataModelGlobalParam globlaParams) {
		if(table.equalsIgnoreCase("t_eb_analyzeschemecols")) {
			// Logs the start of the scheme-column step, passing 0 as the start time.
			DataModelUtil.doLogTimeEnd(0l, "begin do createApplyTemplate:", log);
			
			DMSpecialFeildAnalyse.getInstance().doAnalyzeSchemeCols(innerParam,jsonTableAllData,globlaParams);
		} 
		
		// Both checks run independently. Because one table name cannot equal both, at most one
		// handler runs per call.
		if(table.equalsIgnoreCase("t_eb_model")) {
			// 更新数据源FDATASOURCE
			DataModelUtil.doLog("before_save_updateModelInfo", log);
			DMSpecialFeildModel.getInstance().updateModelInfo(innerParam, jsonTableAllData, globlaParams);
		}
	}
}
