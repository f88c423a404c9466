/*
 * Reads analysis-report data through static lookups. It returns the variables of every type for a
 * model and business model, the user ids a template is shared with, and single template or report
 * records, mapped into a template object or a string-keyed map. The methods share no state and can
 * be called in any order. When a lookup finds nothing it returns an empty collection or null.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/**
 *
 * 报表取数程序-服务实现
 *
 */
public class AnalyseRptTemplateService {

	private static NumberFormat decimalFormat = DecimalFormat.getInstance();
	
	/**
	 * 查询所有参数
	 * 
	 * @param modelId
	 * @return List<Map<String, String>> key: <br/>
	 *         <ul>
	 *         <li>id: 参数id</li>
	 *         <li>number: 参数编码</li>
	 *         <li>name: 参数名称</li>
	 *         <li>type: 参数类型</li>
	 *         </ul>
	 */
	public static List<Map<String, String>> queryAllVariables(long modelId, long bizmodelId, boolean filterRefFunction) {
		List<Map<String, String>> lists = new ArrayList<>(10);
		QFilter qModel = new QFilter("model","=",modelId);
		qModel.and("bizmodel","=",bizmodelId);
		// Requires an empty reffunctiondimnums. It is added only for the Combination and Condition
		// types, and only when filterRefFunction is true.
		QFilter qRefFunction = new QFilter("reffunctiondimnums","=","");
		for (VariableTypeEnum value : VariableTypeEnum.values()) {
			boolean qRefFunctionType = filterRefFunction
					&& (value==VariableTypeEnum.Combination || value==VariableTypeEnum.Condition);
			// Each variable type is loaded from its own metadata entity, so the result lists the
			// types one after another in enum order. The type value in each map holds the enum
			// number so callers can tell the types apart.
			Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(value.getMetadata(),
					"id,number,name", qRefFunctionType ? new QFilter[] { qModel,qRefFunction } : new QFilter[] { qModel });
			for (DynamicObject object : objectMap.values()) {
				Map<String, String> map = new HashMap<>(8);
				map.put("id", object.getString("id"));
				map.put("number", object.getString("number"));
				map.put("name", object.getString("name"));
				map.put("type", value.getNumber());
				lists.add(map);
			}
		}
		return lists;
	}

	/**
	 * 查询模板分享用户列表
	 * 
	 * @param tempid
	 * @return
	 */
	public static Set<Long> queryShareUserIdsFromTemp(Long tempid) {
		Set<Long> userids = new HashSet<>(16);
		String sql = "select fbasedataid from t_eb_rpttemplate_user where fid = ?";
		// Reads the share table directly on the epm route. Each row's fbasedataid is a user id,
		// and duplicates collapse in the set.
		DataSet rows = DB.queryDataSet("getShareUserIdsFromRpt", DBRoute.of("epm"), sql, new Object[] { tempid });
		try {
			if (rows != null && !rows.isEmpty()) {
				while (rows.hasNext()) {
					userids.add(rows.next().getLong("fbasedataid"));
				}
			}
		} finally {
			// Closing in finally releases the DataSet even when reading a row throws.
			if (rows != null) {
				rows.close();
			}
		}
		return userids;
	}

	/**
	 * 获取报表模板数据
	 * 
	 * @param pkid
	 * @return
	 */
	public static AnalyseReportTemplate getTempData(Long pkid) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereporttemplate");
		// A missing template yields null rather than an empty object, so callers must check the
		// result before using it.
		if (object == null) {
			return null;
		}
		AnalyseReportTemplate template = new AnalyseReportTemplate();
		template.setId(object.getLong("id"));
		template.setNumber(object.getString("number"));
		template.setName(object.getString("name"));
		template.setDescription(object.getString("description"));
		template.setModelid(object.getLong("model.id"));
		template.setEnable(object.getBoolean("status"));
		template.setBizModelid(object.getLong("bizmodel.id"));
		return template;
	}

	/**
	 * 获取取数报表数据
	 * 
	 * @param pkid
	 * @return
	 */
	public static Map<String, Object> getReportData(Long pkid) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, "eb_analysereport");
		if (object == null) {
			return null;
		}
		Map<String, Object> returns = new HashMap<>(16);
		// Every value is read as a string, including id, template id and status. The json key
		// carries the dimsjson field.
		returns.put("id", object.getString("id"));
		returns.put("rptnumber", object.getString("number"));
		returns.put("rptname", object.getString("name"));
		returns.put("json", object.getString("dimsjson"));
		returns.put("tempid", object.getString("rpttemp.id"));
		returns.put("status", object.getString("status"));
		return returns;
	}

}
