/*
 * Collects, for export, the dimension members used by the template linked to a task-flow entry.
 * The template is looked up by id within the same model, and its data is parsed by the export
 * service into a map of dimension to member numbers. The template's number is then added under the
 * template-entity key, and its name is added under its number.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;

/**
 * 获取维度使用情况
 *
 */
public class DMSpecialFeildTask {
	
	private static Log log = LogFactory.getLog(DMSpecialFeildTask.class);

	private static class InnerClass {
		private static DMSpecialFeildTask instance = new DMSpecialFeildTask();
	}
	
	public static DMSpecialFeildTask getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildTask() {
	}
	
	/**
	 * 根据任务流获取模板引用
	 * @param modelId
	 * @param number
	 * @param entityName
	 * @param obj
	 * @return
	 */
	public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {

		Map<String, Set<String>> dimMap = null;
		// 获取模板数据
		Long templateId = obj.getLong("entryentity.templateid");
		// A null or zero template id skips the lookup and ends with an empty map.
		if (templateId != null && templateId != 0l) {
			
			QFilter qf = new QFilter("model", QCP.equals, modelId);
    	    QFilter qf1 = new QFilter("id", QCP.equals, templateId);
			// The query is limited to the same model. If no row matches, an empty map is returned.
			DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,name,number,data,templatetype", new QFilter[] {qf,qf1});
			if (template == null) {
				return new HashMap<>(16);
			}
			
			String templateData = template.getString("data");

			// This exit returns dimMap while it is still null, so an empty data field gives the
			// caller null rather than an empty map.
			if (StringUtils.isEmpty(templateData)) {
				return dimMap;
			}
			
			String templateType = template.getString("templatetype");
			
			//解析获取templateInfo对应的维度及成员信息
			Map<Long, Map<String, Set<String>>> templateDimMap = DataModelExportService.getInstance().getTemplateDimMap(templateId, templateType, templateData, modelId);
			// The export service returns maps keyed by template id, and only this template's entry
			// is taken.
			dimMap = templateDimMap.get(templateId);
			
			// Extra keys are added only when the template has a number. For example, number "T1"
			// with name "Plan" adds templateentity's number mapped to {"T1"} and "T1" mapped to
			// {"Plan"}.
			if(template.getString("number") != null) {
				if(null == dimMap) {
					return new HashMap<>(16);
				}
				dimMap.put(DataModelTransEnum.templateentity.getNumber(), Sets.newHashSet(template.getString("number")));
				dimMap.put(template.getString("number"), Sets.newHashSet(template.getString("name")));
			}
		}
		
		// Reached when the id was null or zero, or when the template has no number. A null map
		// becomes an empty map here.
		return null==dimMap?new HashMap<>(16):dimMap;
	}
}
