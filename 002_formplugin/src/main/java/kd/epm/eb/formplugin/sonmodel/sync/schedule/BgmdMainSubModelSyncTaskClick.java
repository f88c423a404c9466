/*
 * Handles a click on the sub-model sync task. After the base click handling, if the queried task
 * has ended, it opens the bgmd_submodelsync_loglist report in a new main tab. getFormShowParameter
 * builds a modal form parameter under app "ricc", carrying the job form params, the serialized job
 * info and the task id. getShowFormView supplies the view that forms open in: the parent view, or
 * the main view when there is none.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class BgmdMainSubModelSyncTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView view = getShowFormView();
        // If the task is missing or still running, nothing is opened beyond what the base click
        // does.
        if(taskInfo != null && taskInfo.isTaskEnd()){
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("bgmd_submodelsync_loglist");
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(reportShowParameter);
            // The showing view's pending actions are pushed through the main view so the new tab
            // actually opens.
            getMainView().sendFormAction(view);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId("ricc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = getJobFormInfo();
        if(jobFormInfo != null) {
            // The job params are copied first, so a job param named ricc_jobforminfo or
            // ricc_taskid is overwritten by the values put after it.
            showParameter.getCustomParams().putAll(getJobFormInfo().getParams());
            showParameter.getCustomParams().put("ricc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        }
        showParameter.getCustomParams().put("ricc_taskid",getTaskId());
        return showParameter;
    }

    @Override
    public IFormView getShowFormView(){
        // Falls back to the main view when the task was not opened from a parent form.
        IFormView view = getParentView();
        if(view==null){
            view= getMainView();
        }
        return view;
    }
}
