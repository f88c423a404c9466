/*
 * Drives the "progressbarap" progress bar from two page-cache entries. start() resets the bar and
 * sets the start flag to "true" and the progress to "0"; stop() sets the flag to "false". On each
 * tick, onProgress reads both entries to choose the percentage and the status text, so the bar
 * moves only as the progress entry in the cache is rewritten.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 描述：EB业务单据进度条插件
 *
 */
public class DataModelProgressPlugin extends AbstractBasePlugin implements ProgresssListener{

	protected static final String PROGRESSBAR = "progressbarap";
	protected static final String CACHEKEY_PROGRESS = "progress";
	protected static final String CACHEKEY_STARTPROPGRESS = "startprogress";

	@Override
	public void onProgress(ProgressEvent event) {
		String startProgress = getPageCache().get(CACHEKEY_STARTPROPGRESS);

		// A blank flag means start() has not run, so the bar reports 0 and "not started".
		if(StringUtils.isBlank(startProgress)){
			event.setProgress(0);
			event.setText(ResManager.loadKDString("未开始", "DataModelProgressPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		Integer progress = 0;
		String text = ResManager.loadKDString("进行中...", "DataModelProgressPlugin_1", "epm-eb-formplugin", new Object[0]);

		String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
		if(StringUtils.isNotBlank(cacheProgress)){
			// The cached value must be a whole number, or Integer.valueOf throws a
			// NumberFormatException.
			progress = Integer.valueOf(cacheProgress);
		}
		if(progress >= 100){
			text = ResManager.loadKDString("完成", "DataModelProgressPlugin_2", "epm-eb-formplugin", new Object[0]);
		}

		// Checked last, so the cancelled text overrides the completed text even at 100.
		if(startProgress.equals("false")){
			text = ResManager.loadKDString("已取消执行", "DataModelProgressPlugin_3", "epm-eb-formplugin", new Object[0]);
		}

		event.setProgress(progress);
		event.setText(text);
	}


	public void start(){
		ProgressBar progressBar = getView().getControl(PROGRESSBAR);
		// The bar is stopped and set to 0 before being restarted, so an earlier run's percentage
		// does not carry over.
		progressBar.stop();
		progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "DataModelProgressPlugin_4", "epm-eb-formplugin", new Object[0]));
		progressBar.start();

		getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
		getPageCache().put(CACHEKEY_PROGRESS, "0");
	}


	public void stop(){
		getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
	}


}
