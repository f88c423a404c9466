/*
 * Converts dimension-relation rows from imported JSON into DimRelation objects, then uses them to
 * remap the member values of relation fields during import. prepareSpecialMapFromJson groups the
 * child rows under each relation's FID and keys each entry as "FDIMENSION" plus its sequence
 * number. dimmemberrelationFields reads the first map of the global special list, which is the
 * one-map shape that prepareSpecialMapFromJson returns. It picks the entry that matches the
 * current field's name through the row's FRELATIONID and resolves the value against that
 * dimension's target table.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFeildDimensionRelation {

	/**
	 * Holder-class singleton: the instance is created on the first getInstance call, and the JVM's
	 * class initialisation makes that creation happen once.
	 */
	private static class InnerClass {
		private static DMSpecialFeildDimensionRelation instance = new DMSpecialFeildDimensionRelation();
	}
	
	public static DMSpecialFeildDimensionRelation getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildDimensionRelation() {
	}
	
	/**
	 * Always returns a list holding exactly one map. The map is empty when the current line's main
	 * table is not t_eb_dimensionrelation.
	 */
	public List<Map<String,Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
		Map<String,Object> specialMap = new HashMap<>(16);
		List<Map<String,Object>> returns = new ArrayList<>(16);
		if(innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_dimensionrelation")) {
			JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
			JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_dimensionrelation");
			JSONArray dimArr = formIdDatas.getJSONArray("t_eb_dimensionrelation_e");
			for (Object obj : jsonArr) {
				JSONObject jo = (JSONObject) obj;
				String fid = jo.getString("FID");
				// Relation rows without an FID are skipped, so they never appear in the map.
				if(fid == null) {
					continue;
				}
				DimRelation dimRelation = new DimRelation(Long.valueOf(Long.parseLong(fid)));
				Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>(16);
				if(dimArr!=null) {
					// Every child row is scanned for every relation row, matching on the FID
					// string. A missing child array leaves the relation with an empty dimMap.
					for (Object dimObj : dimArr) {
						JSONObject dim = (JSONObject) dimObj;
						if(fid.equals(dim.getString("FID"))) {
							Long dimensionId = dim.getLong("FDIMENSION");
							Long viewId = dim.getLong("FDIMVIEW");
							Long propertyId = dim.getLong("FDIMPROPERTY");
							// getIntValue yields 0 when FSEQ is absent. Two child rows with the
							// same FSEQ collide, and the later one overwrites the earlier. For
							// example, FID "7" with a child row of FSEQ 3 produces the key
							// "FDIMENSION3".
							int seq = dim.getIntValue("FSEQ");
							DimRelationEntry entry = new DimRelationEntry(dimensionId, viewId, propertyId);
							dimMap.put("FDIMENSION" + seq, entry);
						}
					}
				}
				dimRelation.setDimMap(dimMap);
				specialMap.put(fid, dimRelation);
			}
		} 
		returns.add(specialMap);
		return returns;
	}
	
	/**
	 * Returns true only when the current field's value was replaced with a target id. False means
	 * the caller keeps its normal handling.
	 */
	public boolean dimmemberrelationFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		List<Map<String, Object>> specialMapFromJson = globlaParams.getSpecialMapFromJson();
		if(specialMapFromJson.size()>0) {
			Map<String, Object> specialMap = specialMapFromJson.get(0);
			// 根据字段id找到维度id
			List<String> fields = Arrays.asList("FDIMENSION1","FDIMENSION2","FDIMENSION3","FDIMENSION4","FDIMENSION5","FDIMENSION6");
			String fieldName = currentLine.getFieldName();
	 		// Only the six fields FDIMENSION1 to FDIMENSION6 are treated as relation fields. Any
	 		// other field name falls through to false.
	 		if (fields.contains(fieldName)) {
	 			JSONObject obj = currentLine.getLineJsonObj();
	 			String value = (String)obj.get(fieldName);
	 			String relationid = obj.getString("FRELATIONID");
	 			DimRelation relation = (DimRelation)specialMap.get(relationid);
	 			Map<Long, String> dimenstionMap = globlaParams.getDimenstionMap();
	 			DimRelationEntry entry = relation.getDimMap().get(fieldName);
	 			// A null entry means the relation has no dimension at this field's sequence, so
	 			// the value is left untouched.
	 			if(entry!=null) {
	 				Long dimensionId = entry.getDimensionId();
	 				Long propertyId = entry.getPropertyId();
	 				// By default the target table is the one the global dimension map holds for
	 				// this dimension id. A non-zero property id switches it to the custom property
	 				// value table.
	 				String table = dimenstionMap.get(dimensionId);
	 				// 维度成员
	 				if(propertyId!=null && propertyId!=0) {
	 					// 自定义属性
	 					table = "t_eb_custompropertyvalue";
	 				}
	 				Long newValue = DataModelImportGetNewValue.getInstance().getTargetValue(value, table, globlaParams,innerParam);
	 				currentLine.setValue(newValue);
	 				return true;
	 			}
			}			
		}
		return false;
	}
}
