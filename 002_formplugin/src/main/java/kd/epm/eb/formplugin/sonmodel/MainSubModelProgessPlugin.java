/*
 * Shows a progress page while the main/sub model structure is built, polling a shared cache entry
 * for the percentage. afterCreateNewData sets the message, hides both buttons and starts the bar
 * at 0. registerListener wires this plugin to the bar and the buttons, so onProgress runs on each
 * bar poll. onProgress reads the string stored under the progress cache key, pushes it to the bar
 * and the percent label, and closes the page once it reads 100. Either button closes the page, and
 * confirming the close dialog also hands "close_page" back to the parent view.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description: 主子模型构建进度界面
 */
public class MainSubModelProgessPlugin extends AbstractFormPlugin implements ProgresssListener {


	private static final String BACK_RUN = "buttonap";
	private static final String CLOSE = "close";
	private static final String PROGRESS = "progressbarap";
	private static final String CACHEKEY_PROGRESS = "cache_progress";


	@Override
	public void afterCreateNewData(EventObject e) {
		// 设置文本
		this.getModel().setValue("msg",
				ResManager.loadKDString("正在构建主子体系中", "MainSubModelProgessPlugin_0", "epm-eb-formplugin"));

		// Both buttons start hidden, so the user cannot leave the page through them while the
		// build runs.
		this.getView().setVisible(false, BACK_RUN);
		this.getView().setVisible(false, CLOSE);

		// 设置启动动画
		ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS);
		progressBar.start();
		progressBar.setPercent(0, ResManager.loadKDString("构建中", "MainSubModelProgessPlugin_1", "epm-eb-formplugin"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS);
		// Without this registration the bar never calls onProgress and the page never advances or
		// closes.
		progressBar.addProgressListener(this);
		this.addClickListeners(BACK_RUN, CLOSE);
	}

	@Override
	public void onProgress(ProgressEvent e) {
		int progress = 0;
		// The value is a string percentage such as "45", read from the shared cache service rather
		// than the page cache.
		String cacheProgress = CacheServiceHelper.get(CACHEKEY_PROGRESS, String.class);
		if (StringUtils.isNotEmpty(cacheProgress)) {
			// A cached value that is not an integer, such as "45.5", makes parseInt throw
			// NumberFormatException.
			progress = Integer.parseInt(cacheProgress);
		} else {
			// When nothing is cached yet, the bar stays at 0 and the label shows "0%".
			cacheProgress = "0";
		}
		// Only exactly 100 ends the polling; a stored 99 keeps the page open.
		if (progress == 100) {
			this.getView().setVisible(Boolean.FALSE, BACK_RUN);
			this.getView().setVisible(Boolean.TRUE, CLOSE);
			this.getView().close();
			this.getModel().setValue("msg", ResManager.loadKDString("创建完成", "MainSubModelProgessPlugin_2", "epm-eb-formplugin"));
		}
		// The bar takes its displayed value from the event, so each poll must set it.
		e.setProgress(progress);
		Label label = this.getControl("percent");
		label.setText(cacheProgress + "%");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BACK_RUN.equals(key) || CLOSE.equals(key)) {
			this.getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		// The dialog result is compared only for the callback id "close_comfirm", spelled as the
		// code spells it.
		if ("close_comfirm".equals(key) && evt.getResult().equals(MessageBoxResult.Yes)) {
			this.getView().returnDataToParent("close_page");
			this.getView().close();
		}
	}

	private IPageCache getParentCache() {
		return this.getView().getParentView().getService(IPageCache.class);
	}
}
