/*
 * Detail row for one task of an upgrade run, linked to its main record by mainRecordId. It holds
 * the task key, status, operation time, time cost and log text. It is built through its single
 * constructor and then updated through setters.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.Date;

import kd.epm.eb.business.ebupgrades.constants.TaskStatus;

public class DetailRecord {
    /**
     * 主单据ID
     */
    private Long mainRecordId;
    /**
     * 明细id
     */
    private Long id;
    /**
     * 升级项
     */
    private String taskKey;
    /**
     * 状态
     */
    private TaskStatus status;

    /**
     * 操作时间
     */
    private Date opTime;
    /**
     * 耗时
     */
    private long timeCost;

    /**
     * 加工日志
     */
    private String logInfo;

    public void setMainRecordId(Long mainRecordId) {
        this.mainRecordId = mainRecordId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    /**
     * Sets every field from the arguments; timeCost is a primitive long, so unlike the boxed ids
     * it always holds a number.
     */
    public DetailRecord(Long mainRecordId, Long id, String taskKey, TaskStatus status, Date opTime,long timeCost) {
        this.mainRecordId = mainRecordId;
        this.id = id;
        this.taskKey = taskKey;
        this.status = status;
        this.opTime = opTime;
        this.timeCost = timeCost;
        // Starts as an empty string, so getLogInfo returns non-null until setLogInfo is given
        // null.
        this.logInfo = "";
    }

    public Long getMainRecordId() {
        return mainRecordId;
    }

    public Long getId() {
        return id;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public Date getOpTime() {
        return opTime;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
}
