/*
 * Serializable summary of one approval bill, built by ApproveBillQuery.toBillInfo: its ID, number,
 * status, organization, the set of template IDs from its entries, and the second-submit flag. ID
 * and organization are boxed and may be null, while secondSubmit stays false until it is set.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

/**
 * 已有审批单的概要：单号、状态、提交组织、所含模板，及是否由提交组织的上级组织提交（二次提交）。
 */
public class ApproveBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String billNo;
    private String billStatus;
    private Long orgId;
    private Set<Long> tempIds;
    /**
     * Set by toBillInfo when the bill's organization differs from the submitting one;
     * ApproveBillQuery.getSecondSubmitBills filters on it.
     */
    private boolean secondSubmit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public boolean isSecondSubmit() {
        return secondSubmit;
    }

    public void setSecondSubmit(boolean secondSubmit) {
        this.secondSubmit = secondSubmit;
    }
}
