/*
 * Shared constants and small helpers for the business-rule group list: control-name prefixes, tab
 * suffixes and page-cache keys, plus helpers that join a prefix with the current tab suffix,
 * default a missing tab to the dependency view, read the selected business model id and write
 * timestamped log lines. Tree code always pairs a prefix with the tab, so "bizrulecatalog" with a
 * null tab becomes "bizrulecatalogdepend".
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;

public class BizRuleGroupListCommon2 {


	/**
	 *  搜索按钮 
	 */
	public static final String CONTROL_SEARCHAP = "searchap";
	/**
	 * 左侧树控件名前缀
	 */
	public static final String CONTROL_BIZRULECATALOG_PREFIX = "bizrulecatalog";
	/**
	 * 搜索上一个
	 */
	public static final String CONTROL_SEARCHBEFORE_PREFIX = "searchbefore";
	/**
	 * 搜索下一个
	 */
	public static final String CONTROL_SEARCHNEXT_PREFIX = "searchnext";

	
	/**
	 * 控件后缀 -- 依赖
	 */
	public static final String CONTROL_SUFFIX_DEPEND="depend";
	/**
	 * 控件后缀 -- 多维
	 */
	public static final String CONTROL_SUFFIX_CUBE="data";


	/**
	 * 重算按钮
	 */
	public static final String CONTROL_BAR_RECAL = "bar_recal";


	// ------缓存
	/**
	 * 缓存 - 左侧树
	 */
	public static final String CACHE_LEFTTREE = "treelistdata";
	/**
	 * 缓存 --根节点ID
	 */
	public static final String CACHE_ROOTNODE_PREFIX = "rootnodeid_";
	/**
	 * 缓存 --焦点根节点ID
	 */
	public static final String CACHE_FOCUSROOTNODE_PREFIX = "focus_node_id_";
	/**
	 * 切换栏缓存ID
	 */
	public static final String CACHE_TAB="cache_tab";
	/**
	 * 单据列表容器 -标签ID
	 */
	public static final String CONTROL_BILLLISTAP = "billlistap";


	public static final String BIZMODEL_SELECT = "bizmodelselect";

	/**
	 * 模型ID
	 */
	public static final String CACHE_MODEL = "KEY_MODEL_ID";



	private static final String LOG_HEAD = "BizRuleGroupList:";
	

	public static void doLog(String info, Log log) {

		// A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
		// this static method may be called from several threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		log.info(StringUtils.join(new String[] {LOG_HEAD, info,dateFormat.format(new Date())  }));

}
	
	/**
	 * 根据tab html 标签,形成控件名。 
	 */
	public static String getControlNameFromTab(String controlKey, String tabStr) {
		// For example, "searchnext" with tab "data" gives "searchnextdata", and "searchnext" with
		// a null tab gives "searchnextdepend".
		String tab = getTabInfo(tabStr);
		return controlKey + tab;
	}

/**
 * 如果是null 就是 依赖
 */
	public static String getTabInfo(String tab) {
		if (tab == null)
			tab = CONTROL_SUFFIX_DEPEND;
		return tab;
	}
   public static Long getBizModelId(IDataModel  dataModel) {

		Object bizmodel = dataModel.getValue("bizmodel");
		// With no business model selected, the method returns 0 rather than null, and callers
		// treat 0 as "nothing selected".
		if(bizmodel==null) {
			return 0L;
		}
		// The field value is cast to DynamicObject, so "bizmodel" must hold a reference object.
		return ((DynamicObject)bizmodel).getLong("id") ;
	}
 

}
