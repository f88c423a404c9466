/*
 * Shows the progress of one rule execution run by polling its execution record while the progress
 * bar ticks. afterCreateNewData sets the starting message, shows the background-run button, hides
 * the close button and starts the bar. registerListener hooks this plugin to the bar, so each tick
 * calls onProgress. onProgress loads the eb_executecaserecord row whose id comes from the form
 * custom parameter executelogid and maps its status and progress text onto the bar, the percent
 * label and the message. Clicking the close button, or confirming the background-run prompt,
 * returns "close_page" to the parent and closes the page.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

public class ExecuteRuleProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String BACK_RUN = "buttonap";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";
    private static final String CACHEKEY_PROGRESS = "cache_progress";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opening message reports the total from the ruleAmount custom parameter and zero
        // rules executed.
        String msg = getMsg(0);
        getModel().setValue("msg", msg);

        // While a run is in progress, only the background-run button is offered; onProgress swaps
        // the two buttons once the run ends.
        getView().setVisible(true, BACK_RUN);
        getView().setVisible(false, CLOSE);

        ProgressBar progressBar = this.getControl(PROGRESS);
        // Starting the bar makes it raise progress events, which reach onProgress through the
        // listener added in registerListener.
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "ExecuteRuleProcessPlugin_0", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS);
        // Without this registration onProgress would never be called, and the page would stay at
        // 0%.
        progressBar.addProgressListener(this);
        addClickListeners(BACK_RUN, CLOSE);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        long executeLogId = getExecuteLogId();
        // An id of 0 means there is no record to poll, so the bar and message are left unchanged.
        if (executeLogId == 0) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(executeLogId, "eb_executecaserecord");
        String executeprogress = record.getString("executeprogress");
        int executeruleamount = record.getInt("executeruleamount");
        String executestatus = record.getString("executestatus");
        // Every status other than RUNNING counts as finished: SUCCESS gets the success message,
        // and every other value gets the failure message.
        if (!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)) {
            if (ExecuteStatusEnum.SUCCESS.getIndex().equals(executestatus)) {
                e.setProgress(100);
                Label label = this.getControl("percent");
                label.setText(100 + "%");
                this.getModel().setValue("msg", ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin", new Object[0]));
            } else {
                e.setProgress(100);
                Label label = this.getControl("percent");
                label.setText(100 + "%");
                this.getModel().setValue("msg", ResManager.loadKDString("执行失败，请查看详细日志。", "ExecuteRuleProcessPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // A finished run can no longer be sent to the background, so the user is offered only
            // the close button.
            getView().setVisible(false, BACK_RUN);
            getView().setVisible(true, CLOSE);
            return;
        }
        // This block runs only while the status is RUNNING, so a finished run keeps its bar at 100
        // and its result message.
        if (executeprogress != null && executeprogress.endsWith("%")) {
            // The stored progress is text with a trailing percent sign, for example "37.5%" parses
            // to 37.5, the bar gets 37 and the label shows "37.5%", while "40%" makes the label
            // show "40.0%".
            String substring = executeprogress.substring(0, executeprogress.length() - 1);
            Double progress = Double.parseDouble(substring);
            // Values over 100 are clamped, and reaching 100 shows the close button even though the
            // status is still RUNNING.
            if (progress >= 100) {
                progress = 100D;
                getView().setVisible(false, BACK_RUN);
                getView().setVisible(true, CLOSE);
            }
            e.setProgress(progress.intValue());
            Label label = this.getControl("percent");
            label.setText(progress + "%");
            // The record's executeruleamount is used as the count of rules executed so far.
            this.getModel().setValue("msg", getMsg(executeruleamount));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BACK_RUN.equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台进行规则计算，请确认。", "ExecuteRuleProcessPlugin_3", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        } else if (CLOSE.equals(key)) {
            // The "close_page" value is returned before closing, so the parent's close callback
            // receives it.
            this.getView().returnDataToParent("close_page");
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // The page closes only on a Yes result, and any other answer leaves it open and polling.
        if ("close_comfirm".equals(key) && evt.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().returnDataToParent("close_page");
            this.getView().close();
        }
    }


    /**
     * %1 is filled from the ruleAmount custom parameter, read as a String, and %2 is filled from
     * the count passed in.
     */
    public String getMsg(int rulecount) {
        String ruleAmount = (String) getFormCustomParam("ruleAmount");
        return ResManager.loadResFormat("共%1条规则，已执行%2条。", "BgExecuteRulePlugin2_5", "epm-eb-formplugin", new Object[]{ruleAmount, rulecount});
    }


    public long getExecuteLogId() {
        // The custom parameter is cast and unboxed to a primitive long.
        return (long) getFormCustomParam("executelogid");
    }

}
