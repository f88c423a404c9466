/*
 * Applies final adjustments to the generated SQL statements and their parameter rows just before
 * saving, dispatched by table name. Only the dataset-dimension and view-entry tables are handled.
 * Their statements and values are passed to dedicated delete helpers.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DMSpecialFeildImportBeforeSave {
	
	private static Log log = LogFactory.getLog(DMSpecialFeildImportBeforeSave.class);

	private static class InnerClass {
		private static DMSpecialFeildImportBeforeSave instance = new DMSpecialFeildImportBeforeSave();
	}
	
	public static DMSpecialFeildImportBeforeSave getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildImportBeforeSave() {
	}
	
	/**
	 * 保存前最后处理
	 * @param table
	 * @param sqlStrs
	 * @param sqlValues
	 */
	public void beforeSave(String table, Map<String, String> sqlStrs , Map<String, List<Object[]>> sqlValues) {
		// Unlike the after-save dispatcher, these checks are case-sensitive, so only the exact
		// lower-case table names match.
		if("t_eb_datasetdim".equals(table)) {
			// 有的数据集属性维度 在目标数据库中不存在
			DMSpecialFieldDatasetDimSave.getInstance().datasetDimDelete(sqlStrs,sqlValues);
		}
		
		if("t_eb_viewentry".equals(table)) {
			// 业务模型中有的维度成员在目标库中不存在，则使用条件为空
			DMSpecialFieldViewentrySave.getInstance().bizmodelDimDelete(sqlStrs,sqlValues);
		}
	}
}
