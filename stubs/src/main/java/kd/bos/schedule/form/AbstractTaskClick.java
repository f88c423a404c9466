// Stand-in for the host platform: handles a click on a background task; it knows the task, its job form
// information and the views that started it.
package kd.bos.schedule.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.stub.JobForms;
import kd.bos.stub.Scheduler;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;

    /** Set by the stand-in before click. */
    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return Scheduler.get().getTask(taskId);
    }

    /** The view that started the job. */
    public IFormView getParentView() {
        return jobFormInfo == null ? null : JobForms.view(jobFormInfo.getParentPageId());
    }

    /** The main view of the view that started the job. */
    public IFormView getMainView() {
        IFormView parent = getParentView();
        IFormView root = jobFormInfo == null ? null : JobForms.view(jobFormInfo.getRootPageId());
        return root != null ? root : parent == null ? null : parent.getMainView();
    }

    /** The view a click shows its form from. */
    public IFormView getShowFormView() {
        return getMainView();
    }

    /** The form a click shows for the task (a running task shows its progress form). */
    public FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    /** A click on a task that still runs shows its progress form; an ended one shows nothing more here. */
    public void click(ClickEventArgs e) {
        TaskInfo task = queryTask();
        IFormView view = getShowFormView();
        if (task != null && !task.isTaskEnd() && view != null) {
            view.showForm(getFormShowParameter("bos_jobprogress"));
        }
    }
}
