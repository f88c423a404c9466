/*
 * Picks the import or export starter for a bill: when the custom parameters carry the category
 * "adjustEntryEntity", it builds the adjust-entry subclass, and otherwise the base starter keyed
 * by billKey.
 */
package kd.epm.eb.formplugin.billimpexp.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustEntryExportStart;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustEntryImportStart;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;

/**
 * 导入/导出类工厂
 *
 */
public class BillImpExpStarFactory {

	/**
	 * 获取导入类，需要继承BillImportStart，如果不需要特殊处理，将执行父类方法
	 * @param billKey 代码
	 */
	public static BillImportStart getImportStart(String billKey, Map<String,Object> customParams) {
		// Null customParams skip the category check and yield a plain BillImportStart.
		if(null != customParams){
			Object o = customParams.get("importCategory");
			// String.valueOf turns a missing key into "null", which never matches, so an absent
			// category selects the base class.
			if("adjustEntryEntity".equals(String.valueOf(o))){
				return new AdjustEntryImportStart(billKey);
			}
		}
		return  new BillImportStart(billKey);
	}
	
	/**
	 * 获取导出类，需要继承BillExportStart，如果不需要特殊处理，将执行父类方法
	 * @param billKey 代码
	 */
	public static BillExportStart getExportStart(String billKey, Map<String, Object> customParams) {
		Object o = customParams.get("exportCategory");
		if("adjustEntryEntity".equals(String.valueOf(o))){
			// The adjust-entry exporter also needs the form's data model, passed in the parameters
			// under "dataModel".
			IDataModel dataModel = (IDataModel) customParams.get("dataModel");
			return new AdjustEntryExportStart(billKey,dataModel);
		}
		return new BillExportStart(billKey);
	}
}
