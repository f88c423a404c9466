/*
 * Shows one execution record's log text and progress, for the record whose id arrives in the
 * custom param executelogid. registerListener attaches this plugin to the progress bar, and
 * afterCreateNewData starts the bar and sets its first state. After that, each onProgress tick
 * reloads the eb_executecaserecord row and copies its executelog into the model. A status other
 * than RUNNING fills the bar and labels it with the status name. A running status maps the stored
 * percentage text onto the bar.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

public class ExecuteCaseLogPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String PROGRESS = "progressbarap";

	@Override
	public void afterCreateNewData(EventObject e) {
		ProgressBar progressBar = ((ProgressBar) this.getControl(PROGRESS));
		progressBar.start();
		long executeLogId = this.getExecuteLogId();
		// A zero id means there is no record, so nothing is loaded and the bar only runs.
		if(executeLogId != 0) {
			DynamicObject load = BusinessDataServiceHelper.loadSingle(executeLogId ,"eb_executecaserecord");
			this.getModel().setValue("executelog", load.getString("executelog"));
			String executeprogress = load.getString("executeprogress");
			String executestatus = load.getString("executestatus");
			// Any status that differs from RUNNING's index is treated as finished: the bar is set
			// to 100 and labelled with that status's enum name.
			if(!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)) {
				progressBar.setPercent(100, ExecuteStatusEnum.getEnumByIndex(executestatus).getName());
			} else {
				// Progress is stored as text such as "42.5%". The sign is cut off, the rest is
				// parsed, capped at 100 and truncated, giving 42. Text without a trailing % leaves
				// the bar as it is.
				if(executeprogress != null && executeprogress.endsWith("%")) {
					double progress = Double.parseDouble(executeprogress.substring(0, executeprogress.length() -1));
					if(progress >= 100) {
						progress = 100;
					}
					progressBar.setPercent((int)progress, executeprogress);
				}
			}
		}
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = ((ProgressBar) this.getControl(PROGRESS));
        progressBar.addProgressListener(this);
	}

	@Override
	public void onProgress(ProgressEvent e) {
		long executeLogId = this.getExecuteLogId();
		if(executeLogId != 0) {
			DynamicObject load = BusinessDataServiceHelper.loadSingle(executeLogId ,"eb_executecaserecord");
			String executeprogress = load.getString("executeprogress");
			String executestatus = load.getString("executestatus");
			this.getModel().setValue("executelog", load.getString("executelog"));
			if(!ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus)) {
				e.setProgress(100);
				e.setText(ExecuteStatusEnum.getEnumByIndex(executestatus).getName());
			} else {
				// Unlike afterCreateNewData, the raw text is shown even when it cannot be turned
				// into a number.
				e.setText(executeprogress);
				if(executeprogress != null && executeprogress.endsWith("%")) {
					double progress = Double.parseDouble(executeprogress.substring(0, executeprogress.length() -1));
					if(progress >= 100) {
						progress = 100;
					}
					e.setProgress((int)progress);
				}
			}
		}
	}

	/**
	 * Unboxes the executelogid custom param, and both callers treat 0 as no record to load.
	 */
	public long getExecuteLogId() {
		Long executelogid = (Long) this.getFormCustomParam("executelogid");
		return executelogid;
	}

}
