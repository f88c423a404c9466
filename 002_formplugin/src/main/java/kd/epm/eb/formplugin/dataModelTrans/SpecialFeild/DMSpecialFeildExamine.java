/*
 * Handles check rules (t_eb_examine) on both sides of a model transfer. On export, the dimension
 * members referenced in a rule's formula string are collected into a map of dimension to member
 * numbers. For rules linked to templates, that map is also handed to the export service. On
 * import, a one-map list is built that maps each rule FID to its FNUMBER.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;

public class DMSpecialFeildExamine {

	private static Log log = LogFactory.getLog(DMSpecialFeildExamine.class);

	private static class InnerClass {
		private static DMSpecialFeildExamine instance = new DMSpecialFeildExamine();
	}
	
	public static DMSpecialFeildExamine getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildExamine() {
	}
	
   
	/**
	 * 根据规则获取维度成员的数据使用情况
	 * 
	 * @param modelId
	 * @param number
	 * @param entityName
	 * @param obj
	 * @return
	 */
	public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {

		Map<String, Set<String>> dimMap = null;
		
		String formulaStr = obj.getString("formula");
		
		List<String> membInfoStrList = new ArrayList<>(16);
		// findMembInfoStr fills the list with the member strings found in the formula, and
		// mapDimMembNums groups them by dimension. The formula info list is passed in empty.
		ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
		List<ExamineFormulaInfo> formulaMembInfos = new ArrayList<>(16);
		dimMap = ExamineServiceHelper.mapDimMembNums(formulaMembInfos,membInfoStrList);
		
		// Only rules whose isconntemp flag is set pass the map, the rule id and the model id to
		// getExamineRelationTemplate.
		if (obj.getBoolean("isconntemp")) {
			DataModelExportService.getInstance().getExamineRelationTemplate(dimMap, obj.getLong("id"), modelId);
		}
		// Callers never receive null: a null map from mapDimMembNums becomes an empty map.
		return null==dimMap?new HashMap<>(16):dimMap;
	}
	
	
	/**
	 * Always returns a one-element list. Duplicate FIDs keep the last FNUMBER, and a row without
	 * an FID is stored under a null key.
	 */
	public List<Map<String,Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
		Map<String,Object> specialMap = new HashMap<>(16);
		List<Map<String,Object>> returns = new ArrayList<>(16);
		if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_examine")) {
			JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
			JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_examine");
			for (Object obj : jsonArr) {
				JSONObject jo = (JSONObject) obj;
				String ruleId = jo.getString("FID");
				specialMap.put(ruleId,jo.getString("FNUMBER"));
			}
		} 
		returns.add(specialMap);
		return returns;
	}
}
