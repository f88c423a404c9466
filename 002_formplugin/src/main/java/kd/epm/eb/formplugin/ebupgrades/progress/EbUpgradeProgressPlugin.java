/*
 * Drives a progress page for the budget system upgrade. It polls a shared status map each time the
 * progress bar fires its event. afterCreateNewData starts the bar at 0 and shows the
 * run-in-background button, and registerListener hooks onProgress to the bar. onProgress maps the
 * status keys to a percentage and a message. Reaching 100 swaps the background button for the
 * close button, and only a successful run caches a status that click later returns to the parent.
 */
package kd.epm.eb.formplugin.ebupgrades.progress;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.business.ebupgrades.utils.UpgradeProgressUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 费用预算升级进度条页面
 */
public class EbUpgradeProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Keys are tested in a fixed order, so a success key wins over any rollback or failure key in
     * the same map. An empty map leaves the bar at 0 with the default in-progress text.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String msg = ResManager.loadKDString("费用预算体系升级中", "EbUpgradeProgressPlugin_1", "epm-eb-formplugin", new Object[0]);
        int progress = 0;
        Map<String, Double> currentProgress = UpgradeProgressUtil.getCurrentProgress();
        if (currentProgress.containsKey("success")) {
            // The success value is truncated, not rounded: 57.8 shows as 57%, and only a value of
            // at least 100 finishes the page.
            progress = currentProgress.get("success").intValue();
        } else if (currentProgress.containsKey("rolling")) {
            // Progress stays at 0 during a rollback, so the close button remains hidden until the
            // rollback ends in another state.
            msg = ResManager.loadKDString("费用预算体系升级失败，数据正在回滚中，请稍后", "EbUpgradeProgressPlugin_2", "epm-eb-formplugin", new Object[0]);
        } else if (currentProgress.containsKey("rolled")) {
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败，数据已回滚完成", "EbUpgradeProgressPlugin_6", "epm-eb-formplugin", new Object[0]);
        }else if (currentProgress.containsKey("rollFailed")) {
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败，存在数据回滚失败数据，请联系管理员", "EbUpgradeProgressPlugin_7", "epm-eb-formplugin", new Object[0]);
        } else if (currentProgress.containsKey("failed")) {
            progress = 100;
            msg = ResManager.loadKDString("费用预算体系升级失败，请联系管理员", "EbUpgradeProgressPlugin_8", "epm-eb-formplugin", new Object[0]);
        }
        progressEvent.setProgress(progress);
        // The failure states jump straight to 100 as well, but status is cached only when the
        // success key exists, so closing after a failure returns nothing to the parent.
        if (progress == 100) {
            getView().setVisible(false, new String[]{"backrun"});
            getView().setVisible(true, new String[]{"close"});
            if (currentProgress.containsKey("success")) {
                getPageCache().put("status", "success");
                msg = ResManager.loadKDString("费用预算体系升级成功", "EbUpgradeProgressPlugin_3", "epm-eb-formplugin", new Object[0]);
            }
        }
        this.getModel().setValue("msg", msg);
        Label label = this.getControl("percent");
        // The percent label is optional on the form; the progress bar below is used without a null
        // check.
        if (label != null) {
            label.setText(progress + "%");
        }
        kd.bos.form.control.ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(progress, progress + "%");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        kd.bos.form.control.ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0, "0%");
        // A caller-supplied message replaces the default in-progress text; a null or empty one
        // falls back to it.
        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("费用预算体系升级中", "EbUpgradeProgressPlugin_1", "epm-eb-formplugin", new Object[0]);
        }
        this.getModel().setValue("msg", msg);
        this.getView().setVisible(true, new String[]{"backrun"});
        this.getView().setVisible(false, new String[]{"close"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        kd.bos.form.control.ProgressBar progressBar = this.getControl("progressbarap");
        // Without this registration the bar would run but onProgress would never be called.
        progressBar.addProgressListener(this);
        this.addClickListeners(new String[]{"backrun", "close"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("close".equals(key)) {
            // Holds "success" only after onProgress saw a finished successful upgrade, otherwise
            // nothing is returned.
            String status = getPageCache().get("status");
            if (StringUtils.isNotEmpty(status)) {
                this.getView().returnDataToParent(status);
            }
            this.getView().close();
        } else if ("backrun".equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "EbUpgradeProgressPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("close_comfirm".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Closes only this page; nothing here stops the upgrade that the progress map reports
            // on.
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }
}
