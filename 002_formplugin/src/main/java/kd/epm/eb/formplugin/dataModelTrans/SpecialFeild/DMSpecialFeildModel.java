/*
 * Updates the target model after an import. It loads the model, fails if the model is missing, and
 * records its show number. For existing models it widens the year range and writes it back with a
 * plain SQL update, adding the datasource for import type "3". updateModelError marks the model's
 * description with "ERR_" plus the file name when the import produced tip messages.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

public class DMSpecialFeildModel {

	/**
	 * These constants serve both as keys into the imported JSON row and as column names in the
	 * update SQL.
	 */
	private static final String startFY = "FSTARTFY";
	private static final String presetYear = "FPRESETYEAR";

	private static class InnerClass {
		private static DMSpecialFeildModel instance = new DMSpecialFeildModel();
	}
	
	public static DMSpecialFeildModel getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildModel() {
	}
	
	/**
	 * 更新方案数据源信息
	 * @param innerParam
	 */
	public void updateModelInfo(DataModelInnerParam innerParam,JSONArray jsonTableAllData,DataModelGlobalParam globlaParams) {
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(innerParam.getImportParam().getToModelID(), "epm_model");
		
		if(modelObj == null) {
			// A missing target model stops the import with a business exception that carries the
			// model id.
			throw new KDBizException(ResManager.loadResFormat("目标体系id在系统中不存在:%1", "DMSpecialFeildModel_0", "epm-eb-formplugin", innerParam.getImportParam().getToModelID()));
		}
		// The show number is recorded before the existence check, so it is set even when the
		// method returns early.
		innerParam.getImportParam().setToModelNumber(modelObj.getString("shownumber"));
		
		// When isExist() is false, only the show number is recorded and no SQL runs.
		if(!innerParam.getImportParam().isExist()) {
			return;
		}
		
		Map<String,String> modelUpdateFields = new HashMap<>(16);
		// Reads the row at index 1, so the table data must hold at least two rows. Both year
		// values must be numeric strings, because parseInt fails otherwise.
		JSONObject field = jsonTableAllData.getJSONObject(1);
		modelUpdateFields.put(startFY, (String)field.get(startFY));
		modelUpdateFields.put(presetYear, (String)field.get(presetYear));

		if (modelObj != null) {
			int startfy = modelObj.getInt("startfy");
			int presetyear = modelObj.getInt("presetyear");
			// The merge keeps the smaller start year and the larger preset year. For example,
			// imported 12 against existing 10 gives a start year of 10, and imported 5 against
			// existing 8 gives a preset year of 8.
			if (startfy < Integer.parseInt(modelUpdateFields.get(startFY))) {
				modelUpdateFields.put(startFY, String.valueOf(startfy));
			}
			if (presetyear > Integer.parseInt(modelUpdateFields.get(presetYear))) {
				modelUpdateFields.put(presetYear, String.valueOf(presetyear));
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("update t_eb_model set ").append(startFY).append(" =").append(modelUpdateFields.get(startFY)).append(",")
				.append(presetYear).append(" =").append(modelUpdateFields.get(presetYear));
		// Only import type "3" also overwrites FDATASOURCE with the import's datasource id.
		if ("3".equals(innerParam.getImportParam().getImportType())) {
			sb.append(",FDATASOURCE =").append(innerParam.getImportParam().getDatasourceId());
		}
		sb.append(" where fid =").append(innerParam.getImportParam().getToModelID());
		DB.execute(DBRoute.of("epm"), sb.toString());
	}
	
	/**
	 * 更新模型信息，设置导入失败标识
	 */
	public void updateModelError(DataModelInnerParam innerParam) {
		// Runs only when the result holds at least one tip message. Otherwise the description is
		// left as it is.
		if (innerParam.getResult().getTipInfos().size() > 0) {
			String description = StringUtils.join("ERR_", innerParam.getImportParam().getFileName());
			String sql = "update t_eb_model set fdescription = ? where fid = ?";
			DB.execute(DBRoute.of("epm"), sql, new Object[]{description, innerParam.getImportParam().getToModelID()});
		}
	}
}
