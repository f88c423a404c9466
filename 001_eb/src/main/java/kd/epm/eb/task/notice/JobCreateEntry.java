/*
 * Serializable holder describing a job to create: its name, number, app id, job type, task class
 * name and custom parameter map. Values go in through the full constructor or the setters and are
 * read back through the getters. No field is checked or defaulted.
 */
package kd.epm.eb.task.notice;

import java.io.Serializable;
import java.util.Map;

import kd.bos.schedule.api.JobType;

public class JobCreateEntry implements Serializable {

    /**
     * A fixed serial version keeps the serialized form stable across recompiles, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3203651957239884839L;
    /**
     * Leaves every field null; callers fill them in through the setters.
     */
    public JobCreateEntry() {
    }

    /**
     * Stores each argument as given; the map is kept by reference, so later changes made by the
     * caller show up in this entry.
     */
    public JobCreateEntry(String jobName, String jobNumber, String appId, JobType jobType, String taskClassName, Map<String, Object> customParams) {
        this.jobName = jobName;
        this.jobNumber = jobNumber;
        this.appId = appId;
        this.jobType = jobType;
        this.taskClassName = taskClassName;
        this.customParams = customParams;
    }

    private String jobName;

    private String jobNumber;

    private String appId;

    private JobType jobType;

    private String taskClassName;

    private Map<String, Object> customParams;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this entry.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * The custom parameters are printed using the map's own toString, so large maps make long log
     * lines.
     */
    @Override
    public String toString() {
        return "JobCreateEntry{" +
                "jobName='" + jobName + '\'' +
                ", jobNumber='" + jobNumber + '\'' +
                ", appId='" + appId + '\'' +
                ", jobType=" + jobType +
                ", taskClassName='" + taskClassName + '\'' +
                ", customParams=" + customParams +
                '}';
    }
}
