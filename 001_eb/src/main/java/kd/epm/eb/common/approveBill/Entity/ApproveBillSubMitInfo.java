/*
 * Serializable, cloneable request for submitting reports for approval. It holds the reports with
 * their templates and bills, the bills that need resubmission, the triggering button key, and the
 * report process type. It also holds the submit dimensions and the creator, organization,
 * department, position, note and approval type. ApproveBillCommon picks the form and application
 * from the runtime class of this object and reads organization data from submitDims.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public class ApproveBillSubMitInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The ID helpers in ApproveBillCommon take a collection of this type and treat null as empty.
     */
    private Collection<ApproveBillRptTemp> rptTemps;
    private Set<Long> needReSubmitBills;
    private String btnKey;
    private int rptProcessType;
    private ApproveBillSubMitDim submitDims;
    private Long createrId;
    /**
     * createOrgId and department are primitives that default to 0, while createrId and
     * approvalType are boxed and may be null.
     */
    private long createOrgId;
    private long department;
    private String position;
    private String approveNote;
    private Long approvalType;

    public Collection<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public Set<Long> getNeedReSubmitBills() {
        return needReSubmitBills;
    }

    public void setNeedReSubmitBills(Set<Long> needReSubmitBills) {
        this.needReSubmitBills = needReSubmitBills;
    }

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public int getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(int rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public long getDepartment() {
        return department;
    }

    public void setDepartment(long department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }

    public Long getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(Long approvalType) {
        this.approvalType = approvalType;
    }

    /** A shallow copy: head fields shared, the report list to be replaced by the caller. */
    @Override
    public Object clone() {
        try {
            // Object.clone copies field by field, so the clone and the original share the same
            // rptTemps collection, ID set and submitDims object until a field is reassigned;
            // changing any of them in place affects both.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run; the exception
            // is rethrown unchecked so that clone declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
