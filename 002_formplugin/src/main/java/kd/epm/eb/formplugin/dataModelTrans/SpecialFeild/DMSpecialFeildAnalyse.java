/*
 * Rewrites special-field values of imported data-model rows. In column-config JSON maps, each
 * "_DIMVIEW_" entry is replaced by the target dimension-view ID. For analysis-scheme columns, IDs
 * inside "_EXPRESSION" formulas are also swapped, and the results are written back to
 * t_eb_analyzeschemecols in one batch. It also builds an ID-to-number map for diff analysis
 * schemes and defaults an empty status field to "1". Shared as a stateless singleton.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

/**
 * <pre>
 *	@className	DMSpecialFeildAnalyse
 *	@description	特殊表格的字段分析
 * </pre>
 */
public class DMSpecialFeildAnalyse {


	private static final Log logger = LogFactory.getLog(DMSpecialFeildAnalyse.class);


	/**
	 * <pre>
	 *	@className	DMSpecialFeildAnalyse.InnerClass
	 *	@description	单例实现： 简单
	 * </pre>
	 *
	 */
	private static class InnerClass {
		private static DMSpecialFeildAnalyse instance = new DMSpecialFeildAnalyse();
	}

	public static DMSpecialFeildAnalyse getInstance() {
		return InnerClass.instance;
	}

	private DMSpecialFeildAnalyse(){}


	/**
	 * <pre>
	 * 	 get Special Field Analyse 获取需要更新的字段
	 * </pre>
	 *
	 * @param innerParam
	 * @param globlaParams
	 */
	public void getSpeicalFieldString_Import(DataModelInnerParam innerParam,DataModelGlobalParam globlaParams) {

		// The current column's raw value, expected to be a JSON object string of column settings;
		// null or empty values are left alone.
		Object value = innerParam.getCurrentLine()
				.getValue();
		if ((null == value || StringUtils.isEmpty(value.toString()))) {
			return;
		}
		Map<String, String> colConfigMap = SerializationUtils
				.fromJsonString(value.toString(), Map.class);
		if (colConfigMap == null || colConfigMap.size() == 0) {
			return;
		}
		for (Map.Entry<String, String> entry : colConfigMap
				.entrySet()) {

			// 维度
			if (entry.getKey().startsWith("_DIMVIEW_")) {
				// 获取新值
				Long _value = DataModelImportGetNewValue.getInstance().
						getTargetValue(entry.getValue(),
								"t_eb_dimensionview",
								globlaParams, innerParam);
				entry.setValue(_value.toString());
			}
		}
		// The rewritten map replaces the column value as a new JSON string.
		innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(colConfigMap));

	}


	/**
	 * <pre>
	 * 	 更新分析方案列的配置
	 * </pre>
	 *
	 * @param innerParam
	 * @param jsonTableAllData
	 * @param globlaParams
	 */
	public void doAnalyzeSchemeCols(DataModelInnerParam innerParam, JSONArray jsonTableAllData,
			DataModelGlobalParam globlaParams) {

		// Maps source IDs to new IDs for analysis-scheme columns. It is used both to rewrite IDs
		// inside expressions and to find each row's target FENTRYID, so without it there is
		// nothing to update.
		Map<Long, Long> _valueMap = globlaParams.getNeedUpdateNumberMap()
				.get("t_eb_analyzeschemecols");

		if(_valueMap == null || _valueMap.size()<=0) {
			return;
		}


		List<Object[]> list = new ArrayList<>(16);
		for (Object js : jsonTableAllData) {
			JSONObject jss = (JSONObject) js;

			// Rows with "fathertable" and at most one other key carry no column data and are
			// skipped.
			if(jss.containsKey("fathertable") && jss.keySet().size() <= 2) {
				continue;
			}

			Object value = jss.get("FCOLCONFIGJSON");
			if ((null == value || StringUtils.isEmpty(value.toString()))) {
				continue;
			}

			Map<String, String> colConfigMap = SerializationUtils
					.fromJsonString(value.toString(), Map.class);
			if (colConfigMap == null || colConfigMap.size() == 0) {
				continue;
			}
			for (Map.Entry<String, String> entry : colConfigMap
					.entrySet()) {

				// 维度
				if (entry.getKey().startsWith("_DIMVIEW_")) {
					// 获取新值
					Long _value = DataModelImportGetNewValue.getInstance().
							getTargetValue(entry.getValue(),
									"t_eb_dimensionview",
									globlaParams, innerParam);
					entry.setValue(_value.toString());
				}

				// 表达式
				if (entry.getKey().equalsIgnoreCase("_EXPRESSION")) {
					//支持加减乘除和英文名称
					String[] split = kd.bos.util.StringUtils.split(entry.getValue(), false, new char[]{'+', '-', '*', '/', '(', ')', 'A', ' '});
					if (split == null || split.length == 0){
						continue;
					}
					for (String str : split) {
						try {
							if (StringUtils.isNotBlank(str) && _valueMap.get(IDUtils.toLong(str))!=null){
								entry.setValue(entry.getValue().replace(str, _valueMap.get(IDUtils.toLong(str)).toString()));
							}
						}catch (Exception e){
							logger.error(e);
						}
					}
				}
			}
			value = SerializationUtils.toJsonString(colConfigMap);
			Object fentryid = jss.get("FENTRYID");
			if(fentryid == null || StringUtils.isEmpty(value.toString())) {
				continue;
			}
			// Update parameters in statement order: the rewritten config JSON, then the target
			// entry ID looked up from the row's FENTRYID.
			Object[] arr = new Object[2];
			arr[0]=value;
			arr[1]=_valueMap.get(fentryid);
			list.add(arr);
		}
		if (list.size()>0){
			// All collected rows go to the database in one batch on the BgFormConstant.DBROUTE
			// route.
			DB.executeBatch(BgFormConstant.DBROUTE,"update t_eb_analyzeschemecols set fcolconfigjson = ? where fentryid = ?",list);
		}
	}


	/**
	 * 准备从Json中获取的Map判断值是否重复或者是垃圾，分配的前置处理
	 */
	public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {

		// Always returns a list holding exactly one map. The map is filled with FID-to-FNUMBER
		// pairs only for the diff analysis scheme, read from the JSON section under the row's form
		// ID, and is empty otherwise.
		Map<String, Object> specialMap = new HashMap<>(16);

		List<Map<String, Object>> returns = new ArrayList<>(16);

		// 诊断方案比较特殊，需要获取方案
		if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_diffanalyzescheme")) {

			JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine()
					.getFormID());
			JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_diffanalyzescheme");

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
	 * <pre>
	 *  获取特殊字段的状态
	 * </pre>
	 * @param innerParam
	 */
	public void getSpecialFieldStatus_Import(DataModelInnerParam innerParam) {
		// 如果本身有状态，就用本身的状态
		Object value = innerParam.getCurrentLine().getValue();
		if (value != null && StringUtils.isNotEmpty(value.toString())) {
			return;
		}
		// A null or empty status defaults to "1".
		innerParam.getCurrentLine().setValue("1");
	}
}
