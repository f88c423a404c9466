/*
 * List-page plugin for startup parameters that listens to the "toolbarap" toolbar. On the "delect"
 * item it empties the t_eb_startparamter table in the epm database and then clears the cached
 * control parameters.
 */
package kd.epm.eb.formplugin.paramter;

import java.util.EventObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;

/**
 * @Description 启动参数管理列表界面
 */
public class ParamterControlListPlugin extends AbstractBaseListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public Long getModelId() {
		// Reports a fixed model id of 0 whatever rows the list shows.
		return 0l;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "delect"://删除
				deleteData();
				break;
			default:
				break;
		}
	}
	
	/**
	 * 清楚数据，及缓存
	 */
	private void deleteData() {
		DBRoute epm = DBRoute.of("epm");
		String tableName = "t_eb_startparamter";
		// The truncate runs only when the table exists, so a missing table raises no SQL error;
		// the cache is cleared either way so cached values cannot outlive the removed rows.
		if (DB.exitsTable(epm, tableName)) {
			DB.execute(epm, "truncate table " + tableName);
		}
		// 刷新缓存
		CacheServiceHelper.clearShowControlParam();
	}
}
