/*
 * Default methods that form plugins share during an upgrade: one records when a page opens, one
 * asks whether its model is flagged for interception.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 升级助手，用于处理升级相关业务逻辑，例如拦截操作等
 *
 */
public interface UpgradeHandler {
	
	/** 打开页面时间标计 */
    String OPEN_PAGE_TIME = "openPageTime";

    /**
     * 设置页面打开时间
     * @param args
     */
    default void setOpenPageTime(PreOpenFormEventArgs args) {
        // Milliseconds since the epoch, stored as a custom parameter on the form's show parameter.
        long openPageTime = System.currentTimeMillis();
        args.getFormShowParameter().setCustomParam(OPEN_PAGE_TIME, openPageTime);
    }
    
    /**
     * 判断是否需要进行操作拦截
     * @param view
     */
    default void upgradeIntercept(IFormView view, String evtKey) {
        // 判断是否需要进行操作拦截
    	boolean isIntercept = ModelServiceHelper.isUpgradeInterceptModel(view);
    	// A model not flagged for interception returns at once.
    	if(!isIntercept) {
    		return;
		}
    }

}
