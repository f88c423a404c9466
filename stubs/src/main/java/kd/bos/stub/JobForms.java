// Stand-in for the host platform: jobs run from forms. The task runs at once on this thread; then the job's close
// callback is fired on the form that dispatched it with {"taskinfo": JSON of the task (id, jobId, status, progress,
// desc, data, failureReason)}; the data is the JSON the task fed back.
package kd.bos.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.util.JSONUtils;

public final class JobForms {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, JobFormInfo> BY_TASK = new ConcurrentHashMap<>();

    private JobForms() {
    }

    public static IFormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static TaskInfo dispatch(JobFormInfo info, IFormView view) {
        if (view != null) {
            VIEWS.put(view.getPageId(), view);
            if (info.getParentPageId() == null) {
                info.setParentPageId(view.getPageId());
            }
            IFormView main = view.getMainView();
            if (main != null) {
                VIEWS.putIfAbsent(main.getPageId(), main);
            }
        }
        JobInfo job = info.getJobInfo();
        if (job.getParams() == null) {
            job.setParams(new HashMap<>());
        }
        TaskInfo task = Scheduler.get().run(job);
        BY_TASK.put(task.getId(), info);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", task.getId());
        t.put("jobId", task.getJobId());
        t.put("status", task.getStatus());
        t.put("progress", task.getProgress());
        t.put("desc", task.getDesc());
        t.put("data", task.getData());
        t.put("failureReason", task.getFailureReason());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSONUtils.toString(t));
        if (info.getCloseCallBack() != null && view instanceof FormView) {
            FormView opener = (FormView) view;
            opener.getRuntime().fireClosedCallBack(opener, opener, info.getCloseCallBack(), returnData);
        }
        return task;
    }

    /** A click on the task in the task list: its job form's click class hears it. */
    public static void click(String taskId) {
        JobFormInfo info = BY_TASK.get(taskId);
        if (info == null || info.getClickClassName() == null) {
            return;
        }
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
            click.setJobFormInfo(info);
            click.setTaskId(taskId);
            click.click(new ClickEventArgs(click, taskId));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make task click class " + info.getClickClassName(), e);
        }
    }
}
