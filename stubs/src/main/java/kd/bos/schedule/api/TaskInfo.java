// Stand-in for the host platform: one run of a job: its state, progress and the data the task fed back.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Date;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private String id;
    private String jobId;
    private String status = SCHEDULED;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private Date startTime;
    private Date endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The custom data the task fed back, as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }
}
