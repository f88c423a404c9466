/*
 * One step of an approval record: the plans, the node, the approver and admin org ids, the status
 * text and the date, all kept as nullable fields.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;

public class ApproveRecordEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String plans;
    private String approveNode;
    private Long approver;
    private Long adminOrg;
    /**
     * approveStatus is free text, and nothing here limits it to a fixed set of values.
     */
    private String approveStatus;
    /**
     * approveDate is stored by reference, so later changes to the passed Date show through.
     */
    private Date approveDate;

    public String getPlans() {
        return plans;
    }

    public String getApproveNode() {
        return approveNode;
    }

    public Long getApprover() {
        return approver;
    }

    public Long getAdminOrg() {
        return adminOrg;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setPlans(String plans) {
        this.plans = plans;
    }

    public void setApproveNode(String approveNode) {
        this.approveNode = approveNode;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public void setAdminOrg(Long adminOrg) {
        this.adminOrg = adminOrg;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
