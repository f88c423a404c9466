// Stand-in for the host platform: how a job runs from a form: the job, its progress form's options, the class that
// handles a click on the task, and the callback that hears its end.
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private JobInfo jobInfo;
    private boolean canBackground;
    private int timeout;
    private String clickClassName;
    private String parentPageId;
    private String rootPageId;
    private CloseCallBack closeCallBack;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    /** The job's parameters. */
    public Map<String, Object> getParams() {
        return jobInfo == null ? null : jobInfo.getParams();
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    /** Milliseconds the progress form waits. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
