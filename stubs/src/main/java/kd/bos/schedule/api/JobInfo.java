// Stand-in for the host platform: a job: which task class runs, with which parameters, for whom.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String caption;
    private String appId;
    private String taskClassname;
    private JobType jobType = JobType.REALTIME;
    private Map<String, Object> params = new HashMap<>();
    private String runByUserId;
    private long runByOrgId;
    private Lang runByLang;
    private boolean runConcurrently;
    private boolean canStop;
    private boolean failNotify;
    private int timeout;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = String.valueOf(runByUserId);
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    /** Milliseconds the job may run. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
