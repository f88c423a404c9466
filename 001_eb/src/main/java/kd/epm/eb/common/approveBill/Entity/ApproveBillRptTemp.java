/*
 * Serializable row for one report submitted for approval: its status, linked approval bill, report
 * ID, organization, task list, sub-task, template ID, name and type. ApproveBillCommon reads the
 * bill, report and template IDs from collections of these rows to build ordered ID sets.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillRptTemp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    /**
     * Null and 0 both mean that no bill is linked; ApproveBillCommon.getApproveBillIds skips
     * either one.
     */
    private Long approveBillId;
    private Long rptId;
    private long orgId;
    private long taskListId;
    /**
     * Starts at 0 rather than null, so a sub-task that was never set reads as 0.
     */
    private Long subTaskId = 0L;
    /**
     * Primitive, so an unset template ID is 0 and is still counted by getTempIds and compared by
     * getRptIds.
     */
    private long tempId;
    private String tempName;
    private String rptType;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setTaskListId(long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public long getTempId() {
        return tempId;
    }

    public void setTempId(long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public long getTaskListId() {
        return taskListId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }
}
